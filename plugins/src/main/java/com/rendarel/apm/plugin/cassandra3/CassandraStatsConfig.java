/*
 * Process-wide CQL settings held in volatile statics, so a write from one thread is seen by
 * readers on others; the CQL aggregator sets the parse flag and query truncation reads the size.
 */
package com.rendarel.apm.plugin.cassandra3;

public class  CassandraStatsConfig {
	public static final int DEFAULT_CQL_SIZE = 2000;
	
	private static volatile int cqlSize = DEFAULT_CQL_SIZE;
	
	private static volatile boolean parseOriginalCql = false;
	
	public static int getCqlSize() {
		return cqlSize;
	}

	public static void setCqlSize(int cqlSize) {
		CassandraStatsConfig.cqlSize = cqlSize;
	}

	public static boolean isParseOriginalCql() {
		return parseOriginalCql;
	}

	public static void setParseOriginalCql(boolean isParse) {
		parseOriginalCql = isParse;
	}

}
