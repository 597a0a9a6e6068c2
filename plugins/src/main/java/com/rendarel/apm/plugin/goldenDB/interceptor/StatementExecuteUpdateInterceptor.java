/*
 * Tracks update-style statement calls. onStart opens metrics and a span for the SQL in the first
 * argument and the connection's id, and onError reports the failure. onFinally turns the returned
 * value into an update count and closes metrics, span and per-SQL statistics with a read count of
 * 0.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.StatementImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.plugin.goldenDB.util.GoldenDBTrace;

/**
 * Intercepts statements that update, insert or delete rows
 */
public class StatementExecuteUpdateInterceptor implements Interceptor{

	public Object[] onStart(Object object, Object[] objectArray, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				StatementImpl statement = (StatementImpl) object;

				//get sql
				String sql = (String) objectArray[0];

				//get host port name
				Integer id = PreparedStatementInteceptor.getConnectionId(statement);

				// collect metrics
				PreparedStatementInteceptor.onStart(sql, id);

				// collect trace
				GoldenDBTrace.onStart(className, methodName, sql, sql, id);
			}
		} catch(Exception exception) {
			LogFactory.getLogger().log(Level.SEVERE,"",exception);
		}

		return new Object[0];
	}

	public void onFinally(Object object, Object[] objectArray, Object result, String className, String methodName) {

		try {
			// The update count is parsed from the result's text, so an Integer 5 gives 5 and null
			// gives 0. Text that is not an int throws, and the catch logs it and skips all three
			// reports. With a read count of 0 and no result set, the span never gets a row-sample
			// attribute.
			if (MysqlCollector.INSTANCE.isEnable()) {
				String sql = (String) objectArray[0];

				// update row count
				Integer updateCount = result == null ? 0 : Integer.valueOf(String.valueOf(result));

				// collect metrics
				MysqlCollector.onFinally(updateCount, 0);

				// collect trace
				GoldenDBTrace.onFinally(updateCount, 0, null);

				// collect statistics sql message
				MysqlCollector.onConnectionEnd(sql, updateCount, 0);
			}
		} catch (Exception exception) {
			LogFactory.getLogger().log(Level.SEVERE, "", exception);
		}

	}
	public void onError(Object object, Object[] objectArray, Throwable throwable, String className, String methodName) {

		try {
			if(MysqlCollector.INSTANCE.isEnable()){

				String sql = (String) objectArray[0];

				PreparedStatementInteceptor.onError(sql, throwable);

				GoldenDBTrace.onError(throwable);

			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteUpdateInterceptor onError", e);
		}

	}
}
