/*
 * Traces executeQuery calls on a MySQL statement, using the same start and error steps as plain
 * execution. The difference is in onFinally: it takes the row count from the returned result set
 * instead of from the statement, and it reports a fixed zero for updated rows. The result set goes
 * to MysqlTrace when it implements TransformAccess. All hooks are skipped while the collector is
 * disabled.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.mysql.cj.jdbc.StatementImpl;
import com.mysql.cj.jdbc.result.ResultSetImpl;

public class StatementExecuteQueryInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String method) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                StatementImpl statement = (StatementImpl) object;
                String querySql = (String) args[0];
                Integer id = PreparedStatementInteceptor.getConnectionId(statement);
                PreparedStatementInteceptor.onStart(querySql, id);
                MysqlTrace.onStart(className, method, querySql, querySql, id);
            }
        } catch (Exception ex) {
            // Errors in the hook are logged with an empty message and never reach the query's
            // caller.
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String type, String opration) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                String sql = (String) args[0];
                PreparedStatementInteceptor.onError(sql, e);
                MysqlTrace.onError(e);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] mysql8Args, Object result, String type, String operation) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                String sql = (String) mysql8Args[0];
                // A null result leaves readRowCount at 0. A result that is not a ResultSetImpl
                // fails the cast and is caught and logged below.
                ResultSetImpl resultSet = (ResultSetImpl) result;
                int readRowCount = 0;
                if (resultSet != null){
                    readRowCount = Integer.valueOf(String.valueOf(resultSet.getRows().size()));
                }
                MysqlCollector.onFinally(0, readRowCount);
                if (result != null && result instanceof TransformAccess){
                    TransformAccess transformAccess = (TransformAccess) result;
                    MysqlTrace.onFinally(0,readRowCount,transformAccess);
                } else {
                    MysqlTrace.onFinally(0,readRowCount,null);
                }
                // The connection record gets zero updated rows and the row count of the returned
                // result set.
                MysqlCollector.onConnectionEnd(sql, 0, readRowCount);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
