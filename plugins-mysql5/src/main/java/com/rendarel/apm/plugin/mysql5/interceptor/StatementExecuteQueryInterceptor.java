/*
 * Records Statement query executions for the MySQL collector and trace, except the two session
 * read-only probes matched by isReadOnlySql, which every hook skips. onStart opens the record with
 * the SQL argument and connection id, and onError reports the throwable. onFinally closes the
 * record with zero updated rows and a read count taken from the returned result set. onStart and
 * onFinally also skip while the thread is marked as connecting, while onError checks only that
 * collection is enabled. Exceptions are logged, and onStart returns null on all paths.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.rendarel.apm.plugin.mysql5.utils.Mysql5Utils;
import com.mysql.jdbc.ResultSetImpl;
import com.mysql.jdbc.StatementImpl;

public class StatementExecuteQueryInterceptor implements Interceptor {

    public Object[] onStart(Object mysql5Object, Object[] args, String className, String methodName) {
        try {
            if (!MysqlCollector.INSTANCE.isEnable() || Mysql5Utils.isConnecting()) {
                return null;
            }
            StatementImpl statement = (StatementImpl) mysql5Object;
            String originSql = (String) args[0];
            if (isReadOnlySql(originSql)) {
               return null;
            }
            
            Integer id = PreparedStatementInteceptor.getConnectionId(statement);
            PreparedStatementInteceptor.onStart(originSql, id);
            MysqlTrace.onStart(className,methodName,originSql,originSql, id);
            
            return null;
            
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
            return null;
        }
    }

    public void onError(Object mysql5Object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (!MysqlCollector.INSTANCE.isEnable()) {
                return;
            }
            String sql = (String) args[0];
            if (isReadOnlySql(sql)) {
                return;
            }
            PreparedStatementInteceptor.onError(sql, throwable);
            MysqlTrace.onError(throwable);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteQueryInterceptor onError", e);
        }
    }

    public void onFinally(Object mysql5Object, Object[] args, Object mysql5Result, String className, String methodName) {
        try {
            if (!MysqlCollector.INSTANCE.isEnable() || Mysql5Utils.isConnecting()) {
                return;
            }
            
            String sql = (String) args[0];
            if (isReadOnlySql(sql)) {
                return;
            }
       
            // A result that is not a ResultSetImpl throws here and is logged by the catch below. A
            // null result leaves readCount at 0.
            ResultSetImpl resultSet = (ResultSetImpl) mysql5Result;
            int readCount = 0;
            if (resultSet != null) {
                // The count becomes an int through its string form. -1 maps to 1, and other values
                // pass unchanged.
                readCount = Integer.valueOf(String.valueOf(resultSet.getUpdateCount()));
                if (readCount == -1) {
                    readCount = 1;
                }
            }
            MysqlCollector.onFinally(0, readCount);
            // Only a TransformAccess result is handed to the trace; anything else passes null.
            if(mysql5Result == null || !(mysql5Result instanceof TransformAccess)) {
                MysqlTrace.onFinally(0, readCount, null);
            } else {
                MysqlTrace.onFinally(0, readCount, (TransformAccess)mysql5Result);
            }
            MysqlCollector.onConnectionEnd(sql, 0, readCount);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    // 驱动内部查询事务只读状态的语句不做采集
    private boolean isReadOnlySql(String sql) {
        // Matching is exact and case-sensitive, so "SELECT @@session.tx_read_only", or a probe
        // with added spaces, is collected like any other query.
        if ("select @@session.transaction_read_only".equals(sql) || "select @@session.tx_read_only".equals(sql)) {
            return true;
        }
        return false;
    }    
}
