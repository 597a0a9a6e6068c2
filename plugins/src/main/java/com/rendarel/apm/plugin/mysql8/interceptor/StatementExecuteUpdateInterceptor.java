/*
 * Traces executeUpdate calls on a MySQL statement. onStart and onError follow the same steps as
 * the other statement interceptors, reading the SQL from the first argument. onFinally takes the
 * update count from the returned int. It reports that count, with zero rows read, to
 * MysqlCollector, to MysqlTrace and to the connection end, and passes no result set to the trace.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.mysql.cj.jdbc.StatementImpl;

public class StatementExecuteUpdateInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object mysql8Object, Object[] args, String className, String method) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                StatementImpl statement = (StatementImpl) mysql8Object;
                String mysql8Sql = (String) args[0];
                Integer id = PreparedStatementInteceptor.getConnectionId(statement);
                PreparedStatementInteceptor.onStart(mysql8Sql, id);
                MysqlTrace.onStart(className, method, mysql8Sql, mysql8Sql, id);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the update itself still runs.
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String type, String operation) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                String sql = (String) args[0];
                // The result is the int returned by executeUpdate. A null result, as when the call
                // threw, counts no rows: the statement still ends, with the error of onError.
                Integer updateCount = result == null ? 0 : Integer.valueOf(String.valueOf(result));
                // For example, an update that changed 3 rows reports (3, 0) to each of the three
                // calls here.
                MysqlCollector.onFinally(updateCount, 0);
                MysqlTrace.onFinally(updateCount,0,null);
                MysqlCollector.onConnectionEnd(sql, updateCount, 0);
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String type, String operation) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                String sql = (String) args[0];
                // The SQL text and the throwable are the only details reported for a failed
                // update.
                PreparedStatementInteceptor.onError(sql, throwable);
                MysqlTrace.onError(throwable);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteUpdateInterceptor onError", ex);
        }
    }
}
