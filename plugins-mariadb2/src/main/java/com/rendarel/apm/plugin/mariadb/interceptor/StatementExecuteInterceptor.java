/*
 * Traces each executeInternal call on a plain MariaDB statement, taking the SQL text from the
 * first argument. onStart looks up the connection id and opens the collector and trace records,
 * and onError forwards the failure with the SQL. onFinally reads the update count and the result
 * set's row count before closing both records. Every hook does nothing when the collector is
 * disabled and logs exceptions instead of propagating them.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;

import java.sql.SQLException;

import org.mariadb.jdbc.MariaDbStatement;
import org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet;

/**
 * Statement 的update、query拦截器
 */
public class StatementExecuteInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				MariaDbStatement statement = (MariaDbStatement) thisObject;
				String originsql = (String) args[0];
				Integer connectionId = PreparedStatementInteceptor.getConnectionId(statement);
				PreparedStatementInteceptor.onStart(originsql, connectionId);
				// The SQL text is passed in both SQL positions here, while the prepared statement
				// path passes null in the second.
				MysqlTrace.onStart(className, methodName, originsql, originsql, connectionId);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				String sql = (String) args[0];
				PreparedStatementInteceptor.onError(throwable, sql);
				MysqlTrace.onError(throwable);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				MariaDbStatement statement = (MariaDbStatement) thisObject;
				String sql = (String) args[0];
				int updateCount = 0;
				int readCount = 0;
				SelectResultSet resultSet = null;
				// If a driver call throws SQLException, the counts keep what was read so far,
				// which is 0 by default.
				try {
					updateCount = statement.getUpdateCount();
					resultSet = (SelectResultSet) statement.getResultSet();
					if (resultSet != null) {
						readCount = resultSet.getDataSize();
					}
				} catch (SQLException e) {
					LogFactory.getLogger().log(Level.SEVERE, "sql result error", e);
				}
				MysqlCollector.onFinally(updateCount, readCount);
				// Only a result set implementing TransformAccess is passed to the trace; otherwise
				// null is given.
				if (resultSet != null && resultSet instanceof TransformAccess) {
					MysqlTrace.onFinally(updateCount, readCount, (TransformAccess) resultSet);
				} else {
					MysqlTrace.onFinally(updateCount, readCount, null);

				}
				MysqlCollector.onConnectionEnd(sql, updateCount, readCount);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

}
