package com.rendarel.apm.plugin.exception.common.stats;

/**
 * Process-wide switch read when a span is tagged with a log error.
 */
public class ExceptionConfig {
	
	private static boolean logError = true;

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
	
}
