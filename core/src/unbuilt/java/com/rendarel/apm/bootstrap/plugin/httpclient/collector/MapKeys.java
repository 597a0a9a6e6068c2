/*
 * String keys for per-call maps: trace id, user flag, transaction name, span events, connection,
 * URL and method; "txName" equals InvocationAggregator.TXNAME_KEY.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public class MapKeys {
    public static final String GTRACEID_KEY = "gtraceId";
    public static final String USER_FLAG_KEY = "userFlag";
    public static final String TXNAME_KEY = "txName";
    public static final String SPANEVENT_KEY = "spanevent";
    public static final String CONNECTION_KEY = "connection";
    public static final String SINK_SPANEVENT_KEY = "rendarelSpanEvent";

    public static final String URL_KEY = "url";
    public static final String METHOD_KEY = "method";

}
