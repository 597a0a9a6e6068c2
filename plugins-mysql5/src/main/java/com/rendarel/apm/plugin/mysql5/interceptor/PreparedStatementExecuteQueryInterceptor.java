/*
 * Instruments the no-argument executeQuery of a prepared statement. It follows the same start,
 * error and finally sequence as the execute interceptor. The read count is taken from the returned
 * result set, and the update count is always 0. The returned result set is passed to the trace
 * when it has an attribute slot, which lets ResultSetCloseInterceptor later attach the rows.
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

public class PreparedStatementExecuteQueryInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				PreparedStatement statement = (PreparedStatement) target;
				String originSql = Mysql5Utils.getAsSql(statement);
				String sql = Mysql5Utils.getSql(statement);

				Integer id = PreparedStatementInteceptor.getConnectionId((PreparedStatement) target);

				PreparedStatementInteceptor.onStart(sql, id);

				MysqlTrace.onStart(className, methodName, sql, originSql, id);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);

			// The collector records the error before the trace does.
			PreparedStatementInteceptor.onError(sql, e);
			
			MysqlTrace.onError(e);
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);

			int readRowCount = 0;
			// result is the value executeQuery returned. It is null when the call threw, which
			// leaves readRowCount at 0.
			ResultSetImpl resultSet = (ResultSetImpl) result;
			if (resultSet != null) {
				// A count of -1 is reported as 1 read row.
				readRowCount = (int) resultSet.getUpdateCount();
				if (readRowCount == -1) {
					readRowCount = 1;
				}
			}

			// The connection entry is closed before the statement entry here, the reverse of the
			// execute interceptor.
			MysqlCollector.onConnectionEnd(sql, 0, readRowCount);
			MysqlCollector.onFinally(0, readRowCount);

			if (result != null && result instanceof TransformAccess) {
				MysqlTrace.onFinally(0, readRowCount, (TransformAccess) result);
			} else {
				MysqlTrace.onFinally(0, readRowCount, null);
			}
		} catch (Throwable e) {
			LogFactory.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}

}
