/*
 * Traces plain statement execution on a MySQL statement through three hooks. onStart reads the SQL
 * from the first argument, looks up the connection id and opens the statement in
 * PreparedStatementInteceptor and MysqlTrace. onError reports the throwable to both. onFinally
 * reads the update count and the current result set back from the statement. It then reports the
 * counts to MysqlCollector, to MysqlTrace with the result set, and finally to onConnectionEnd.
 * Each hook does nothing while the collector is disabled, and each logs its own failures instead
 * of rethrowing them.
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

import java.sql.SQLException;

public class StatementExecuteInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object statementObject, Object[] args, String className, String method) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                StatementImpl statement = (StatementImpl) statementObject;
                String originsql = (String) args[0];
                Integer id = PreparedStatementInteceptor.getConnectionId(statement);
                PreparedStatementInteceptor.onStart(originsql, id);
                MysqlTrace.onStart(className, method, originsql, originsql, id);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String type, String operation) {
        try {
        if (MysqlCollector.INSTANCE.isEnable()) {
            String sql = (String) args[0];
            PreparedStatementInteceptor.onError(sql, e);
            MysqlTrace.onError(e);
        }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onError", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String type, String operation) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                StatementImpl mysql8Statement = (StatementImpl) object;
                String sql = (String) args[0];
                int updatedRowCount = 0;
                ResultSetImpl mysql8ResultSet = null;
                int readRowCount = 0;

                // counts are read from the statement itself rather than from the returned result
                try {
                    // By JDBC rules the update count is -1 when the current result is a result
                    // set, so a query returning 5 rows reports -1 updated and 5 read.
                    updatedRowCount = mysql8Statement.getUpdateCount();
                    mysql8ResultSet = (ResultSetImpl) mysql8Statement.getResultSet();
                    if (mysql8ResultSet != null){
                        readRowCount = Integer.valueOf(String.valueOf(mysql8ResultSet.getRows().size()));
                    }
                } catch (SQLException ex) {
                    LogFactory.getLogger().log(Level.SEVERE, "", ex);
                }

                MysqlCollector.onFinally(updatedRowCount, readRowCount);
                // Only a result set that implements TransformAccess is handed to the trace.
                // Otherwise the trace ends with no result set.
                if (mysql8ResultSet != null && mysql8ResultSet instanceof TransformAccess){
                    MysqlTrace.onFinally(updatedRowCount,readRowCount,(TransformAccess)mysql8ResultSet);
                } else {
                    MysqlTrace.onFinally(updatedRowCount,readRowCount,null);
                }
                // The connection-level record gets the SQL with the same two counts.
                MysqlCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
