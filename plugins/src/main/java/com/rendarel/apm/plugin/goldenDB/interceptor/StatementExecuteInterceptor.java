/*
 * Instruments a plain statement execute call with metrics and a trace span. onStart takes the SQL
 * text from the first argument, looks up the connection id and opens both the metric record and
 * the span. onError reports the failure to both. onFinally reads the update count and result set
 * back from the statement, then closes metrics, span and per-SQL statistics, in that order.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.StatementImpl;
import com.goldendb.jdbc.internal.core.io.ResultSetImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.plugin.goldenDB.util.GoldenDBTrace;

import java.sql.SQLException;

public class StatementExecuteInterceptor implements Interceptor {

	public Object[] onStart(Object statementObject, Object[] objectArray, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				StatementImpl statement = (StatementImpl) statementObject;

				//get sql
				String originsql = (String) objectArray[0];

				//get host port name
				Integer id = PreparedStatementInteceptor.getConnectionId(statement);

				// collect metrics
				PreparedStatementInteceptor.onStart(originsql, id);

				// collect trace
				GoldenDBTrace.onStart(className, methodName, originsql, originsql, id);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error", e);
		}

		return new Object[0];
	}

	public void onError(Object object, Object[] objectArray, Throwable e, String className, String methodName) {

		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				String sql = (String) objectArray[0];

				PreparedStatementInteceptor.onError(sql, e);

				GoldenDBTrace.onError(e);
			}
		} catch (Exception le) {
			LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onError", le);
		}

	}

	public void onFinally(Object object, Object[] objectArray, Object result, String className, String methodName) {

		try {
			if (MysqlCollector.INSTANCE.isEnable()) {

				StatementImpl statement = (StatementImpl) object;
				String sql = (String) objectArray[0];

				// Both counts stay 0 if the statement calls below throw, so the reports that
				// follow still run.
				int updatedRowCount = 0;
				int readRowCount = 0;

				ResultSetImpl resultSet = null;
				try {
					// insert,delete,update
					updatedRowCount = statement.getUpdateCount();
					// select
					resultSet = (ResultSetImpl) statement.getResultSet();
					// Per JDBC, getUpdateCount is -1 when the result is a result set, and getRow
					// gives the cursor's current row number, or 0 if there is none. GoldenDBTrace
					// only tags counts above zero.
					if (resultSet != null) {
						readRowCount = resultSet.getRow();
					}

				} catch (SQLException e) {
					LogFactory.getLogger().log(Level.SEVERE, "", e);
				}

				// collect metrics
				MysqlCollector.onFinally(updatedRowCount, readRowCount);

				//collect trace
				if (resultSet != null && resultSet instanceof TransformAccess) {
					// Only a result set carrying TransformAccess can receive the span's row-sample
					// attribute. Otherwise null is passed and the span closes without one.
					GoldenDBTrace.onFinally(updatedRowCount, readRowCount, (TransformAccess) resultSet);
				} else {
					GoldenDBTrace.onFinally(updatedRowCount, readRowCount, null);
				}

				//collect sql  statistics message
				MysqlCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);

			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}
}
