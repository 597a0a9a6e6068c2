package com.rendarel.apm.plugin.exception.common.stats;

/**
 * Process-wide switch read when a span is tagged with a log error.
 */
public class ExceptionConfig {
	
	private static boolean logError = true;

	/**
	 * Whether the trace id is put into the names of threads that log during a trace.
	 */
	private static boolean logPrintTrace = false;

	/**
	 * Null counts as true, the same as the default.
	 */
	public static void setLogError(Boolean logError) {
		if(logError == null){
			ExceptionConfig.logError = true;
		}else{
			ExceptionConfig.logError = logError;
		}
	}

	public static boolean isLogError() {
		return logError;
	}
	
	public static void setLogPrintTrace(Boolean logPrintTrace) {
		ExceptionConfig.logPrintTrace = Boolean.TRUE.equals(logPrintTrace);
	}

	public static boolean isLogPrintTrace() {
		return logPrintTrace;
	}

}
