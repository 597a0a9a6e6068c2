/*
 * Times and records a prepared statement's executeQuery call for the MySQL collector and trace.
 * Start and error follow the execute interceptor: the connection's target id is looked up, then
 * the collector and trace are opened with the parameterised SQL and the filled-in SQL. When the
 * call ends, only the returned result set gives the row count, and the update count is reported as
 * 0.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.mysql.cj.PreparedQuery;
import com.mysql.cj.jdbc.ClientPreparedStatement;
import com.mysql.cj.jdbc.result.ResultSetImpl;

import java.sql.SQLException;

/**
 * 1.执行查询语句时，记录耗时等信息 2.结果数解析
 */
public class PreparedStatementExecuteQueryInterceptor implements Interceptor {

    public PreparedStatementExecuteQueryInterceptor() {
    }

    public Object[] onStart(Object object, Object[] parameters, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement preparedStatement =
                    ((ClientPreparedStatement) object);

                String sql = preparedStatement.getPreparedSql();
                Integer connectionId = PreparedStatementInteceptor.getConnectionId(preparedStatement);
                PreparedStatementInteceptor.onStart(sql, connectionId);
                String originSql = getOriginSql(preparedStatement);
                MysqlTrace.onStart(className, methodName, sql, originSql, connectionId);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

        return new Object[] {};
    }

    /**
     * Same fallback as in the execute interceptor: asSql on the statement, or on its PreparedQuery
     * when the method is missing at run time.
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

    /**
     * Unlike onStart and onFinally, this hook does not check isEnable, so errors are passed to the
     * collector and trace even when the collector is disabled.
     */
    public void onError(Object object, Object[] parameters, Throwable th, String className, String methodName) {
        try {
            ClientPreparedStatement preparedStatement =
                ((ClientPreparedStatement) object);
            String sql = preparedStatement.getPreparedSql();
            PreparedStatementInteceptor.onError(sql, th);
            MysqlTrace.onError(th);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    public void onFinally(Object object, Object[] parameters, Object result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement preparedStatement =
                    (ClientPreparedStatement) object;
                String sql = preparedStatement.getPreparedSql();
                // The returned value is the query's ResultSet, or null when the call threw. A
                // result of another class makes this cast throw, and the whole report is skipped
                // and logged.
                ResultSetImpl mysql8ResultSet = (ResultSetImpl) result;
                int mysql8ReadRowCount = 0;
                if (mysql8ResultSet != null) {
                    // A count of -1 is reported as 1, so such a result set yields (0, 1). A count
                    // outside int range throws and is logged by the outer catch.
                    mysql8ReadRowCount = Integer.valueOf(String.valueOf(mysql8ResultSet.getUpdateCount()));
                    if (mysql8ReadRowCount == -1) {
                        mysql8ReadRowCount = 1;
                    }
                }
                MysqlCollector.onFinally(0, mysql8ReadRowCount);
                if (result != null && result instanceof TransformAccess){
                    MysqlTrace.onFinally(0, mysql8ReadRowCount, (TransformAccess) result);
                }else{
                    MysqlTrace.onFinally(0, mysql8ReadRowCount, null);
                }
                MysqlCollector.onConnectionEnd(sql, 0, mysql8ReadRowCount);
            }

        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

}
