/*
 * Instruments PreparedStatement.executeUpdate. onStart resolves the connection id from the
 * statement, then hands the template SQL and the SQL from asSql to PreparedStatementInteceptor and
 * GoldenDBTrace. onError reports the throwable to both. onFinally turns the returned update count
 * into the affected-row number and closes the statistics, the trace and the connection record with
 * a read count of 0. Each step does nothing while MysqlCollector is disabled, and each logs its
 * own exceptions instead of throwing them.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.plugin.goldenDB.util.GoldenDBTrace;

public class PreparedStatementExecuteUpdateInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                // The cast expects the GoldenDB PreparedStatement. Any other type raises a
                // ClassCastException, which is caught and logged below, and no statistics are
                // started.
                com.goldendb.jdbc.PreparedStatement preparedStatement = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                String sql = preparedStatement.getPreparedSql();
                Integer connectionId = PreparedStatementInteceptor.getConnectionId(preparedStatement);
                PreparedStatementInteceptor.onStart(sql, connectionId);
                GoldenDBTrace.onStart(className, methodName, sql, preparedStatement.asSql(), connectionId);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE,
                    "PreparedStatementExecuteUpdateInterceptor error", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object mysqlObject, Object[] args, Throwable th, String className,
                        String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                com.goldendb.jdbc.PreparedStatement ps = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                //stmt sql 语句提取
                String sql = ps.getPreparedSql();
                PreparedStatementInteceptor.onError(sql, th);
                GoldenDBTrace.onError(th);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object mysqlObject, Object[] args, Object th, String className,
                          String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                com.goldendb.jdbc.PreparedStatement ps = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                // stmt sql 语句提取
                String sql = ps.getPreparedSql();
                // The returned update count arrives as Object; e.g. 3 becomes 3. A null result, as
                // when the call threw, counts no rows: the statement still ends, with its error.
                Integer retVal = th == null ? 0 : (Integer) Integer.valueOf(String.valueOf(th));
                // The read count is always 0 here and the trace gets no result set, since
                // executeUpdate yields only a count. For example, a return of 3 sends (3, 0) to
                // all three calls.
                MysqlCollector.onFinally(retVal, 0);
                GoldenDBTrace.onFinally(retVal, 0, null);
                MysqlCollector.onConnectionEnd(sql, retVal, 0);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }


}
