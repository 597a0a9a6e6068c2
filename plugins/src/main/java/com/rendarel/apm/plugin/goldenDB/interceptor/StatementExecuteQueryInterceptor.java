/*
 * Instruments a query call with metrics and a trace span. onStart reads the SQL from the first
 * argument and opens metrics and a span for the connection, and onError reports the failure.
 * onFinally takes the returned result set's current row number as the read count, with an update
 * count of 0, and closes metrics, span and per-SQL statistics.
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

public class StatementExecuteQueryInterceptor implements Interceptor {
	public Object[] onStart(Object object, Object[] objectArray, String className, String methodName) {
		try  {
			if (MysqlCollector.INSTANCE.isEnable()) {

				StatementImpl statement = (StatementImpl) object;

				//get sql
				String querySql = (String) objectArray[0];

				//get host port name
				Integer id = PreparedStatementInteceptor.getConnectionId(statement);

				// collect metrics
				PreparedStatementInteceptor.onStart(querySql, id);

				// collect trace
				GoldenDBTrace.onStart(className, methodName, querySql, querySql, id);

			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	public void onError(Object object, Object[] objectArray, Throwable e, String className, String method) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				String sql = (String) objectArray[0];

				PreparedStatementInteceptor.onError(sql, e);

				GoldenDBTrace.onError(e);
			}
		} catch (Exception le) {
			LogFactory.getLogger().log(Level.SEVERE, "", le);
		}
	}

	public void onFinally(Object object, Object[] objectArray, Object result, String className, String methodName) {
		try {
			if(MysqlCollector.INSTANCE.isEnable()) {

				String sql = (String) objectArray[0];

				// A null result leaves the read count at 0.
				ResultSetImpl resultSet = (ResultSetImpl) result;

				int readRowCount = 0;
				if (resultSet != null) {
					// A result set not yet advanced sits before its first row, so getRow gives 0
					// and GoldenDBTrace attaches no row-sample attribute.
					readRowCount = ((ResultSetImpl) result).getRow();
				}

				MysqlCollector.onFinally(0, readRowCount);

				// A result that does not carry TransformAccess is passed as null, so no row-sample
				// attribute can be attached.
				if (result != null && (result instanceof TransformAccess)) {
					TransformAccess transformAccess = (TransformAccess) result;
					GoldenDBTrace.onFinally(0, readRowCount, transformAccess);
				} else {
					GoldenDBTrace.onFinally(0, readRowCount, null);
				}
				MysqlCollector.onConnectionEnd(sql, 0, readRowCount);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
