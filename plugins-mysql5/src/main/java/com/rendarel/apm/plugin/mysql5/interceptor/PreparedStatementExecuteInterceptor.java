/*
 * Instruments the no-argument execute of a prepared statement. Such a call may either read or
 * update rows. onStart opens both a collector entry and a trace span, tagged with the connection
 * id, but only while the collector is enabled. onError records the failure in both. onFinally asks
 * the statement for its update count and result set, then closes the span and the connection-level
 * entry. The result set is handed to the trace so a later close can attach row data.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.rendarel.apm.plugin.mysql5.utils.Mysql5Utils;
import com.mysql.jdbc.PreparedStatement;
import com.mysql.jdbc.ResultSetImpl;

import java.sql.SQLException;

public class PreparedStatementExecuteInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			// When disabled no span is started; onError and onFinally still run and report.
			if (MysqlCollector.INSTANCE.isEnable()) {
				String originSql = Mysql5Utils.getAsSql(preparedStatement);
				String sql = Mysql5Utils.getSql(preparedStatement);
				// May be null, for example on an unregistered connection; the statement entry is
				// still opened.
				Integer id = PreparedStatementInteceptor.getConnectionId((PreparedStatement) target);

				PreparedStatementInteceptor.onStart(sql, id);

				MysqlTrace.onStart(className, methodName, sql, originSql, id);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "PreparedStatementExecuteInterceptor onstart", e);
		}

		return new Object[0];
	}

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
		try {
			// The trace records the error before the collector does;
			// PreparedStatementExecuteQueryInterceptor uses the opposite order.
			MysqlTrace.onError(e);

			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);
			PreparedStatementInteceptor.onError(sql, e);
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {

		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);

			// Both counts start at 0, so if reading them throws, the call is still closed with
			// zeros.
			int updatedRowCount = 0, readRowCount = 0;
			ResultSetImpl resultSet = null;
			try {
				updatedRowCount = preparedStatement.getUpdateCount();
				resultSet = (ResultSetImpl) preparedStatement.getResultSet();
				if (resultSet != null) {
					// The result set's count is converted through its string form. A value of -1
					// is reported as one read row, so -1 becomes 1.
					readRowCount = Integer.valueOf(String.valueOf(resultSet.getUpdateCount()));
					if (readRowCount == -1) {
						readRowCount = 1;
					}
				}
			} catch (SQLException e) {
				LogFactory.getLogger().log(Level.SEVERE, "", e);
			}

			MysqlCollector.onFinally(updatedRowCount, readRowCount);
			// Only a result set with an attribute slot, registered by ResultSetImplListener, is
			// passed on; otherwise the trace gets null.
			if (resultSet != null && resultSet instanceof TransformAccess) {
				MysqlTrace.onFinally(updatedRowCount, readRowCount, (TransformAccess) resultSet);
			} else {
				MysqlTrace.onFinally(updatedRowCount, readRowCount, null);
			}
			MysqlCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
