/*
 * Names under which the collector and its aggregators register; each aggregator's getName returns
 * one of the sub-names.
 */
package com.rendarel.apm.plugin.cassandra3;

public class CollectorNames {

	public static final String CASSANDRA = "Cassandra";

	public static final String CASSANDRA_CQL = "cql";
	public static final String CASSANDRA_NODE = "node";
	public static final String CASSANDRA_CLUSTER = "cluster";
	public static final String CASSANDRA_CONFIG = "config";
	public static final String CASSANDRA_CONNECTION = "connection";
}
