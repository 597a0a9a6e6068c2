/*
 * Holds three integer defaults: a reformatted-text length, a protobuf request length and a batch
 * row-list content count.
 */
package com.rendarel.apm.plugin.hbase;

public final class HBaseStatsConfig {

	public static final int DEFAULT_MAXIMUM_REFORMATTED_LENGTH = 500;

	public static final int DEFAULT_MAXIMUM_PROTOBUF_REQUEST_LENGTH = 800;

	public static final int DEFAULT_BATCH_ROW_LIST_CONTENT_COUNT = 5;

}
