/*
 * Records a plain Statement execution for the MySQL collector and trace. onStart opens the record,
 * passing the SQL argument as both raw and original text along with the connection id. onError
 * reports the throwable against that SQL. onFinally reads the update count and any current result
 * set, then closes the record through MysqlCollector.onFinally, MysqlTrace.onFinally and
 * MysqlCollector.onConnectionEnd, in that order. onStart and onFinally skip work while the thread
 * is marked as connecting, but onError checks only that collection is enabled. Every hook logs its
 * own exceptions instead of passing them to the driver.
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

import java.sql.SQLException;

public class StatementExecuteInterceptor implements Interceptor {

    public Object[] onStart(Object mysql5Object, Object[] args, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable() && !Mysql5Utils.isConnecting()) {
                StatementImpl statement = (StatementImpl) mysql5Object;
                String originsql = (String) args[0];
                Integer id = PreparedStatementInteceptor.getConnectionId(statement);

                PreparedStatementInteceptor.onStart(originsql, id);
                MysqlTrace.onStart(className, methodName, originsql, originsql, id);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // Null is returned whether or not a record was opened.
        return null;
    }

    public void onError(Object mysql5Object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                String sql = (String) args[0];
                
                PreparedStatementInteceptor.onError(sql, throwable);
                MysqlTrace.onError(throwable);
            }            
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    public void onFinally(Object mysql5Object, Object[] args, Object mysql5Result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable() && !Mysql5Utils.isConnecting()) {
                StatementImpl statement = (StatementImpl) mysql5Object;
                String sql = (String) args[0];

                int updatedRowCount = 0;
                int readRowCount = 0;
                
                ResultSetImpl resultSetData = null; 
                
                try {
                    updatedRowCount = statement.getUpdateCount();
                    resultSetData = (ResultSetImpl) statement.getResultSet();
                    if (resultSetData != null) {
                        // The count is turned into an int through its string form. A value of -1
                        // is counted as one read row, and any other value is kept as is.
                        readRowCount = Integer.valueOf(String.valueOf(resultSetData.getUpdateCount()));
                        if (readRowCount == -1) {
                            readRowCount = 1;
                        }
                    }
                } catch (SQLException e) {
                    LogFactory.getLogger().log(Level.SEVERE, "", e);
                }

                MysqlCollector.onFinally(updatedRowCount, readRowCount);
                // The result set goes to the trace only when it implements TransformAccess;
                // otherwise the trace gets null.
                if (resultSetData == null || !(resultSetData instanceof TransformAccess)) {
                    MysqlTrace.onFinally(updatedRowCount, readRowCount, null);
                } else {
                    MysqlTrace.onFinally(updatedRowCount, readRowCount, (TransformAccess) resultSetData);
                }
                MysqlCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);
            }

        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
    
}
