/*
 * Times and records a prepared statement's execute call for the MySQL collector and trace. onStart
 * looks up the connection's target id and opens both the collector and the trace with the
 * parameterised SQL and the SQL with values filled in. onError passes the throwable to both, and
 * onFinally reads the update count and result set from the statement and closes both with the row
 * counts. Each hook first checks isEnable and logs any exception instead of throwing it.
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
 * 1.执行编辑语句时，记录耗时等信息 2.结果数解析
 */
public class PreparedStatementExecuteInterceptor implements Interceptor {

    public PreparedStatementExecuteInterceptor() {}

    public Object[] onStart(Object mysqlObject, Object[] parameters, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement mysql8PreparedStatement =
                    ((ClientPreparedStatement) mysqlObject);
                String sql = mysql8PreparedStatement.getPreparedSql();
                // A null id, when the connection carries none, makes
                // PreparedStatementInteceptor.onStart do nothing, though the trace below still
                // starts with that null.
                Integer connectionId = PreparedStatementInteceptor.getConnectionId(mysql8PreparedStatement);
                PreparedStatementInteceptor.onStart(sql, connectionId);
                // This runs after the collector start, so an SQLException from asSql leaves the
                // collector started but the trace not started.
                String originSql = getOriginSql(mysql8PreparedStatement);
                MysqlTrace.onStart(className, methodName, sql, originSql, connectionId);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[] {};
    }

    /**
     * Tries asSql on the statement itself; if the loaded driver has no such method, the JVM throws
     * NoSuchMethodError at the call and the SQL is taken from the statement's PreparedQuery
     * instead.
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
                ClientPreparedStatement preparedStatement =
                    ((ClientPreparedStatement) mysqlObject);
                String sql = preparedStatement.getPreparedSql();
                PreparedStatementInteceptor.onError(sql, object);
                MysqlTrace.onError(object);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    public void onFinally(Object mysqlObject, Object[] parameters, Object result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                ClientPreparedStatement preparedStatement =
                    ((ClientPreparedStatement) mysqlObject);
                String sql = preparedStatement.getPreparedSql();
                int updatedRowCount = 0;
                ResultSetImpl resultSet = null;
                int readRowCount = 0;
                try {
                    // Per JDBC, the update count is -1 when the current result is a result set or
                    // there is none, and that -1 is passed on unchanged.
                    updatedRowCount = preparedStatement.getUpdateCount();
                    resultSet =  (ResultSetImpl) preparedStatement.getResultSet();
                    if (resultSet != null) {
                        // The result set's own count is read through its text form, and -1 becomes
                        // 1, so a count of -1 reports one read row. A count outside int range
                        // makes Integer.valueOf throw NumberFormatException, which this inner
                        // catch does not take, so the outer catch logs it and nothing below is
                        // reported.
                        readRowCount = Integer.valueOf(String.valueOf(resultSet.getUpdateCount()));
                        if (readRowCount == -1) {
                            readRowCount = 1;
                        }

                    }
                } catch (SQLException e) {
                    // On an SQLException the counts read so far are kept; for example, an update
                    // count of 3 read before getResultSet fails reports (3, 0).
                    LogFactory.getLogger().log(Level.SEVERE, "", e);
                }
                MysqlCollector.onFinally(updatedRowCount, readRowCount);
                // The result set goes to the trace only when it carries TransformAccess; otherwise
                // null is passed.
                if (resultSet != null && resultSet instanceof TransformAccess){
                    MysqlTrace.onFinally(updatedRowCount, readRowCount, (TransformAccess) resultSet);
                }else{
                    MysqlTrace.onFinally(updatedRowCount, readRowCount, null);
                }
                MysqlCollector.onConnectionEnd(sql, updatedRowCount,
                        readRowCount);
            }

        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

}
