/*
 * Keys for the two maps the client interceptors pass around: the per-call attribute map (span
 * event, global trace id, user flag, collector context) and the collector context map (start time,
 * stats object).
 */
package com.rendarel.apm.plugin.grpc;

import java.util.Map;

public class GRPCContext {
    public static final String EVENT_KEY = "spanEvent";
    public static final String GTRACEID_KEY = "gtraceId";
    public static final String USER_FLAG_KEY = "userFlag";
    public static final String CLIENT_CONTEXT = "clientCollectorContext";
    public static final String SERVER_CONTEXT = "serverCollectorContext";
    public static final String STARTTIME_KEY = "startTime";
    public static final String STATSBASE_KEY = "statsBase";
    public static final String CLUSTER_STATSBASE_KEY = "clusterStatsBase";

    public static final ThreadLocal<Map<String, Object>> TRACE_MAP_THREADLOCAL = new ThreadLocal<Map<String, Object>>();
}
