/*
 * Holds the string keys and integer option numbers that the CoAP plugin's classes share. The
 * string keys name entries in the per-object attribute maps and in the collector context maps that
 * the aggregators return. The values 1001 to 1007 are custom CoAP option numbers, one for each id
 * key except USER_FLAG, which has none.
 */
package com.rendarel.apm.plugin.coapcalifornium;

public class CoapContext {
	public static final String  ENV_ID					= "envId";
	public static final String  DOMAIN_ID				= "domainId";
	public static final String  TRACE_ID				= "traceId";
	public static final String  SPAN_ID					= "spanId";			
	public static final String  SOURCE_EVENT_ID			= "sourceEventId";
	public static final String  GTRACE_ID				= "gtraceId";
	public static final String  USER_FLAG				= "userFlag";
	public static final String	POLICY_ID				= "policyId";
	/**
	 * 自定义option number，从1001开始递增
	 */
	public static final int		OPTION_ENV_ID			= 1001;
	public static final int		OPTION_DOMAIN_ID		= 1002;
	public static final int		OPTION_TRACE_ID			= 1003;
	public static final int		OPTION_SPAN_ID			= 1004;			
	public static final int		OPTION_SOURCE_EVENT_ID	= 1005;
	public static final int		OPTION_GTRACE_ID		= 1006;
	public static final int	    OPTION_POLICY_ID		= 1007;

	/**
	 * Key under which CoapUtils.saveSpanEvent stores the current span event in an object's
	 * attribute map.
	 */
	public static final String  SPAN_EVENT				= "spanEvent";

	public static final String  CLIENT_CONTEXT			= "clientCollectorContext";
	public static final String	SERVER_CONTEXT			= "serverCollectorContext";
	// 开始时间
	public static final String	START_TIME				= "startTime";

	/**
	 * STATS_BASE and START_TIME above are the two keys CoapClientAggregator.onStart puts into the
	 * context map it returns.
	 */
	public static final String  STATS_BASE 				= "statsBase";
	public static final String  CLUSTER_STATS_BASE 	    = "clusterStats";

	public static final String  TXNAME_KEY				= "txName";
}
