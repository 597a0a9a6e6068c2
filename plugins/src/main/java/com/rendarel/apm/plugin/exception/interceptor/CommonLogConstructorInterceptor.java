/*
 * Stores the first constructor argument on the instrumented object through TransformAccess, so
 * that later logging calls on the same object can read it back as the log name.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

public class CommonLogConstructorInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (object instanceof TransformAccess) {
				((TransformAccess) object).setLopsAttribute(args[0]);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		// Returns an empty array. An exception, including one from calls with no arguments, is
		// logged and not rethrown into the host constructor.
		return new Object[0];
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

	}

}
