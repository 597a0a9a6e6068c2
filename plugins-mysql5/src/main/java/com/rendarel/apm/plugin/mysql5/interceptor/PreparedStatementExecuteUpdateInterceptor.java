/*
 * Instruments the no-argument executeUpdate of a prepared statement. onStart opens a collector
 * entry and a trace span tagged with the connection id, but only while the collector is enabled.
 * onFinally reports the returned update count as updated rows, with zero read rows. onError
 * forwards the failure to PreparedStatementInteceptor and the trace.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.rendarel.apm.plugin.mysql5.utils.Mysql5Utils;
import com.mysql.jdbc.PreparedStatement;

public class PreparedStatementExecuteUpdateInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				PreparedStatement preparedStatement = (PreparedStatement) target;
				String sql = Mysql5Utils.getSql(preparedStatement);
				String originSql = Mysql5Utils.getAsSql(preparedStatement);
				// getConnectionId unwraps multi-host connections and returns null when no id was
				// stored.
				Integer id = PreparedStatementInteceptor.getConnectionId((PreparedStatement) target);
				
				PreparedStatementInteceptor.onStart(sql, id);
				
				MysqlTrace.onStart(className, methodName, sql, originSql, id);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "PreparedStatementExecuteUpdateInterceptor onStart", e);
		}
		return new Object[0];
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);
			// result holds the boxed update count; a null result, as when the call threw, counts no
			// rows: the statement still ends, with the error of onError.
			Integer updateCount = result == null ? 0 : Integer.valueOf(String.valueOf(result));

			// The read count is always 0, since executeUpdate yields no result set.
			MysqlCollector.onFinally(updateCount, 0);
			// No result set exists to attach, so the trace gets null.
			MysqlTrace.onFinally(updateCount, 0, null);
			// Closes the connection-level entry opened by PreparedStatementInteceptor.onStart when
			// the id was known.
			MysqlCollector.onConnectionEnd(sql, updateCount, 0);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
		try {
			PreparedStatement preparedStatement = (PreparedStatement) target;
			String sql = Mysql5Utils.getSql(preparedStatement);

			PreparedStatementInteceptor.onError(sql, e);
			
			MysqlTrace.onError(e);
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
	}

}
