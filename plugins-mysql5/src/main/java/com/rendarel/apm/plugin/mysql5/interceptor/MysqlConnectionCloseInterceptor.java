/*
 * Reports a connection's end to the collector when close is invoked on an instrumented connection.
 * All of the work happens before close runs. It reads the connection id that
 * MysqlConnectionInterceptor stored in the attribute slot.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.mysql.jdbc.ConnectionImpl;

public class MysqlConnectionCloseInterceptor implements Interceptor {

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
	}

	@Override
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		try {
			if (target instanceof TransformAccess) {
				ConnectionImpl connection = (ConnectionImpl) target;
				// An already-closed connection is skipped, so calling close twice reports the
				// destruction only once.
				if (!connection.isClosed()) {
					// The id is null when the constructor interceptor never stored one, for
					// example when it failed before registering the connection.
					Integer connectionId = (Integer) ((TransformAccess) target).getLopsAttribute();
					if (connectionId != null) {
						MysqlCollector.onConnectionDestoyed(connectionId);
					}
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
	}

}
