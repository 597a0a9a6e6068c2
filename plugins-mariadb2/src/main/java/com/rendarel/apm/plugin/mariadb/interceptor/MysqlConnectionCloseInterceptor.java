/*
 * Reports a MariaDB connection as destroyed to MysqlCollector just before its close method runs.
 * It uses the connection id that MysqlConnectionInterceptor stored on the instance at
 * construction, and any exception is logged rather than reaching the caller.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

import org.mariadb.jdbc.MariaDbConnection;

/**
 * Connection关闭切面
 */
public class MysqlConnectionCloseInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
		try {
			if (thisObject instanceof TransformAccess) {
				MariaDbConnection conn = (MariaDbConnection) thisObject;
				// Skipping connections that are already closed means a second close call does not
				// report the destruction again.
				if (!conn.isClosed()) {
					Integer connectionId = (Integer) ((TransformAccess) thisObject).getLopsAttribute();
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
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {

	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {

	}

}
