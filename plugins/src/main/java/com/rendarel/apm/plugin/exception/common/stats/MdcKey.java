/*
 * Holds three fixed string keys, named for the trace, global trace and span ids.
 */
package com.rendarel.apm.plugin.exception.common.stats;

public class MdcKey
{
	public static final String TRACE_ID_KEY = "apm-traceid";
	public static final String GTRACE_ID_KEY = "apm-gtraceid";
	public static final String SPAN_ID_KEY = "apm-spanid";
}
