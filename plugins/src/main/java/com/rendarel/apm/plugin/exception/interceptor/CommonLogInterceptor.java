/*
 * Reports calls on an instrumented logging class to ExceptionCollector as errors. onStart reads
 * the log name that a constructor hook stored on the object. It builds a log type from a per-class
 * flag in CommonLogListener's map and the method name, then passes the message and an optional
 * Throwable to the collector. onFinally clears the collector's context.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.CommonLogListener;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

public class CommonLogInterceptor implements Interceptor {
	/**
	 * Cached jar version, read once from the receiver's protection domain and handed to the
	 * collector while it is still null.
	 */
	private String version;

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (object instanceof TransformAccess) {
				String logName = (String) ((TransformAccess) object).getLopsAttribute();
				String flag = CommonLogListener.STRING_STRING_HASH_MAP.get(className);
				// Example: flag "x" and method "error" give "cl_x_error". A class missing from the
				// map gives "cl_null_error".
				String logtype = "cl_" + flag + "_" + methodName;
				// Only calls with one or two arguments are reported. With two arguments, a second
				// argument that is not a Throwable makes the cast throw, and the exception is
				// logged below.
				if (args.length == 1) {
					ExceptionCollector.onError(logName, logtype, args[0]);
				} else if (args.length == 2) {
					ExceptionCollector.onError(logName, logtype, args[0], (Throwable) args[1]);
				}
			}
			if (version == null) {
				version = Util.getJarVersionFromProtectionDomain(object.getClass().getProtectionDomain());
				ExceptionCollector.setCommonLogVersion(version);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			ExceptionCollector.clearContext();
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

	}

}
