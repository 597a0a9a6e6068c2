/*
 * Reports log4j error and fatal logging calls to ExceptionCollector. onStart accepts only Logger
 * or Category receivers and uses the logger name as the log name. Calls to error and fatal are
 * reported with type "log4j_" plus the method name, while generic log calls go through logError,
 * which checks the priority. The log4j jar version is recorded once, and onFinally clears the
 * collector's context.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Log4jInterceptor implements Interceptor {
	/**
	 * Cached log4j jar version, filled on the first call with a Logger or Category receiver.
	 */
	private String version;

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		Category logger = null;
		if (object instanceof Logger) {
			logger = (Logger) object;
		} else if (object instanceof Category) {
			logger = (Category) object;
		}

		// Receivers of any other type are ignored, and this method returns null rather than an
		// empty array.
		if (logger == null) {
			return null;
		}
		String logName = logger.getName();

		if ("error".equals(methodName) || "fatal".equals(methodName)) {
			String msg = "";
			Throwable th = null;
			// The last String and the last Throwable argument are kept. A message of any other
			// type leaves msg empty, so for example error(Object) with a non-String object reports
			// an empty message.
			for (Object argObj : args) {
				if (argObj instanceof String) {
					msg = (String) argObj;
				} else if (argObj instanceof Throwable) {
					th = (Throwable) argObj;
				}
			}
			ExceptionCollector.onError(logName, "log4j_" + methodName, msg, th);
		} else if ("log".equals(methodName)) {
			logError(args, logName);
		}
		if (version == null) {
			version = Util.getJarVersionFromProtectionDomain(object.getClass().getProtectionDomain());
			ExceptionCollector.setLog4jVersion(version);
		}

		return null;
	}

	private void logError(Object[] args, String logName) {
		String msg = "";
		Throwable th = null;
		Priority priority = null;
		Level level = null;
		// The same scan as in onStart: for each type, the last matching argument wins.
		for (Object arg : args) {
			if (arg instanceof String) {
				msg = (String) arg;
			} else if (arg instanceof Throwable) {
				th = (Throwable) arg;
			} else if (arg instanceof Priority) {
				priority = (Priority) arg;
			} else if (arg instanceof Level) {
				level = (Level) arg;
			}
		}

		// Only ERROR and FATAL are reported; lower priorities pass untouched. The type uses the
		// level name, for example "log4j_ERROR".
		if (priority != null && (priority.toInt() == Priority.ERROR_INT || priority.toInt() == Priority.FATAL_INT)) {
			ExceptionCollector.onError(logName, "log4j_" + priority.toString(), msg, th);
		}

		if (level != null && (level.toInt() == Level.ERROR_INT || level.toInt() == Level.FATAL_INT)) {
			ExceptionCollector.onError(logName, "log4j_" + level.toString(), msg, th);
		}
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			// Exceptions from clearing the context are logged and are not passed back to the
			// caller.
			ExceptionCollector.clearContext();
		} catch (Exception exception) {
			LogFactory.getLogger()
					.log(com.rendarel.apm.bootstrap.log.Level.SEVERE, "Log4jInterceptor onFinally", exception);
		}
	}

}
