/*
 * Times and records a prepared statement's executeUpdate call for the MySQL collector and trace.
 * onStart and onError follow the same path as the other prepared-statement interceptors. onFinally
 * reports the returned update count as updated rows and 0 read rows, and passes no result set to
 * the trace. Each hook logs any exception instead of passing it to the caller.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.mysql.cj.PreparedQuery;
import com.mysql.cj.jdbc.ClientPreparedStatement;

import java.sql.SQLException;

/**
 * 1.执行编辑语句时，记录耗时等信息 2.结果数解析
 */
public class PreparedStatementExecuteUpdateInterceptor implements Interceptor {

    public PreparedStatementExecuteUpdateInterceptor() {

    }

    public Object[] onStart(Object mysqlObject, Object[] parameters, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement mysql8PreparedStatement =
                    ((ClientPreparedStatement) mysqlObject);
                String sql = mysql8PreparedStatement.getPreparedSql();
                Integer connectionId = PreparedStatementInteceptor.getConnectionId(mysql8PreparedStatement);
                PreparedStatementInteceptor.onStart(sql, connectionId);
                String originSql = getOriginSql(mysql8PreparedStatement);
                // The trace gets both the parameterised SQL and the filled-in form from
                // getOriginSql; if asSql throws, the collector start above has already run.
                MysqlTrace.onStart(className, methodName, sql, originSql, connectionId);
            }

        } catch (Exception ex) {
            // The log message names this class, while the other hooks log with an empty message.
            LogFactory.getLogger().log(Level.SEVERE,
                "PreparedStatementExecuteUpdateInterceptor error", ex);
        }

        return new Object[] {};
    }

    /**
     * Calls asSql on the statement; a NoSuchMethodError at run time means the loaded driver lacks
     * it, so the PreparedQuery from getQuery supplies the SQL.
     */
    private String getOriginSql(ClientPreparedStatement mysql8PreparedStatement) throws SQLException {
        String originSql;
        try{
            originSql = mysql8PreparedStatement.asSql();
        }
        catch (NoSuchMethodError e){
            originSql = ((PreparedQuery) mysql8PreparedStatement.getQuery()).asSql();
        }
        return originSql;
    }

    public void onError(Object mysqlObject, Object[] parameters, Throwable object, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement mysql8PreparedStatement =
                    ((ClientPreparedStatement) mysqlObject);
                String sql = mysql8PreparedStatement.getPreparedSql();
                PreparedStatementInteceptor.onError(sql, object);
                MysqlTrace.onError(object);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }


    /**
     * The update count is read from the call's result by parsing its text form. A null result, as
     * when the call threw, counts no rows: the statement still ends, with the error of onError.
     */
    public void onFinally(Object object, Object[] parameters, Object result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement mysql8PreparedStatement =
                    ((ClientPreparedStatement) object);
                String sql = mysql8PreparedStatement.getPreparedSql();
                // For example, a result of 5 gives "5" and then 5. A value outside int range
                // throws NumberFormatException and the outer catch logs it, so none of the three
                // reports runs.
                Integer mysql8UpdateCount = result == null ? 0 : Integer.valueOf(String.valueOf(result));
                MysqlCollector.onFinally(mysql8UpdateCount, 0);
                // No result set is passed here; only the update count from the call's result is
                // reported.
                MysqlTrace.onFinally(mysql8UpdateCount, 0, null);
                MysqlCollector.onConnectionEnd(sql, mysql8UpdateCount, 0);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

    }

}
