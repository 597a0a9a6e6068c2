/*
 * Counts a connection as destroyed when its close method finishes. A per-thread flag carries from
 * onError to onFinally whether close threw. onError sets the flag and forwards the throwable, and
 * onFinally reads the flag, decides whether to count the close, then clears it.
 */
package com.rendarel.apm.plugin.oracle.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

/**
 * 拦截Connection的close方法，以获取数据库链接的个数<br>
 */

public class ConnectionCloseInterceptor implements Interceptor {

	/**
	 * Kept per thread so concurrent closes on different threads do not share the flag. It is
	 * removed in onFinally so that a later close on the same thread starts unset.
	 */
	private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

	public Object[] onStart(Object object, Object[] args, String agentClassName, String agentMethodName) {
		return new Object[0];
	}

	public void onError(Object object, Object[] args, Throwable throwable, String agentClassName, String agentMethodName) {
		try {
			hasErrorLocal.set(Boolean.TRUE);
			OracleCollector.onThrowable(throwable);
		} catch (Exception connectionException) {
			LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
		}
	}

	public void onFinally(Object object, Object[] args, Object result, String agentClassName, String agentMethodName) {
		try {
			if (object instanceof TransformAccess && object instanceof AttributeAccess) {

				Integer lifecycle = (Integer) ((AttributeAccess) object).getLopsFileds()[1];
				// onConnectionDestroyed is reached only when index 1 holds the lifecycle value 1
				// and no error was flagged. Any other value, such as 2, skips the count.
				boolean isClosed = lifecycle != 1;
				boolean hasError = Boolean.TRUE.equals(hasErrorLocal.get());
				if (!hasError && !isClosed) {
					Integer id = (Integer) ((TransformAccess) object).getLopsAttribute();
					if (id != null) {
						OracleCollector.onConnectionDestroyed(id);
					}
				}
			}
			hasErrorLocal.remove();
		} catch (Exception connectionException) {
			LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
		}
	}
}
