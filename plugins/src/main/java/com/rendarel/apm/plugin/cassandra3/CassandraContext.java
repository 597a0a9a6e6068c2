/*
 * Shared string keys for the per-call context maps that the aggregators fill and read (start time,
 * stats, error flag, cluster) and for attributes stored on sessions (session id, hosts), plus one
 * thread-local map slot.
 */
package com.rendarel.apm.plugin.cassandra3;

import java.util.Map;

public class CassandraContext {
	public static final String CASSANDRA = "Cassandra";

	public static final String START_TIME = "startTime";
	public static final String STATS = "stats";
	public static final String SPAN_EVENT = "spanEvent";
	public static final String HAS_ERROR = "hasError";
	public static final String IS_TRACE_FINISHED = "isTraceFinished";

	public static final String KEYSPACE = "keyspace";
	
	public static final String CQL = "cql";
	public static final String ORIGINAL_CQL = "originalCql";
	public static final String QUERY_ROW_COUNT = "queryRowCount";
	
	public static final String HOST = "host";
	public static final String HOSTS = "hosts";
	public static final String NODE = "node";
	public static final String NODES = "nodes";
	public static final String CLUSTER = "cluster";
	public static final String STATUS = "status";
	public static final String SESSION_ID = "sessionId";
	public static final String NODE_CONTEXT = "nodeContext";
	public static final String CLUSTER_CONTEXT = "clusterContext";

	/**
	 * Each thread sees only its own map, and a value stays in place until that thread replaces or
	 * removes it.
	 */
	public static final ThreadLocal<Map<String, Object>> CONTEXT_LOCAL = new ThreadLocal<>();
}
