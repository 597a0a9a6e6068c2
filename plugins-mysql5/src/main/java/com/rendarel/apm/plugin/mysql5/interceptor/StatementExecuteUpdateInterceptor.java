/*
 * Records Statement update executions for the MySQL collector and trace. onStart opens the record
 * with the SQL argument as raw and original text, plus the statement's connection id. onError
 * reports the throwable against that SQL, and onFinally closes the record with the returned update
 * count and zero reads. Every hook does nothing unless collection is enabled and the thread is not
 * marked as connecting. Every hook logs its exceptions instead of rethrowing them.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.rendarel.apm.plugin.mysql5.utils.Mysql5Utils;
import com.mysql.jdbc.StatementImpl;

public class StatementExecuteUpdateInterceptor implements Interceptor {
    
    public Object[] onStart(Object mysql5Object, Object[] args, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable() && !Mysql5Utils.isConnecting()) {
                StatementImpl statement = (StatementImpl) mysql5Object;
                String sql = (String) args[0];
                Integer id = PreparedStatementInteceptor.getConnectionId(statement);
                           
                PreparedStatementInteceptor.onStart(sql, id);
                MysqlTrace.onStart(className, methodName, sql, sql, id);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // An empty array is returned on every path, including after a logged failure.
        return new Object[0];
    }

    public void onFinally(Object mysql5Object, Object[] args, Object mysql5Result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable() && !Mysql5Utils.isConnecting()) {                
                String sql = (String) args[0];
                
                // The result's string form is parsed as an int. A null result, as when the call
                // threw, counts no rows: the statement still ends, with the error of onError.
                Integer updateCount = mysql5Result == null ? 0 : Integer.valueOf(String.valueOf(mysql5Result));
                // For a result of Integer 3, the text "3" gives 3, reported as (3, 0). A
                // non-numeric result throws NumberFormatException and is only logged, so none of
                // these three closing calls run.
                MysqlCollector.onFinally(updateCount, 0);
                // The trace receives no result set here.
                MysqlTrace.onFinally(updateCount, 0, null);
                MysqlCollector.onConnectionEnd(sql, updateCount, 0);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    public void onError(Object mysql5Object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable() && !Mysql5Utils.isConnecting()) {
                String sql = (String) args[0];
                PreparedStatementInteceptor.onError(sql, throwable);
                MysqlTrace.onError(throwable);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
    
}
