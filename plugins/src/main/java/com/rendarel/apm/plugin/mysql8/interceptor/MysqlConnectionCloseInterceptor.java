/*
 * Reports a MySQL connection as destroyed just before its close method runs. It uses the id that
 * MysqlConnectionInterceptor stored on the connection after construction. Failures are logged and
 * never reach the caller, and the other hooks do nothing.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.mysql.cj.jdbc.ConnectionImpl;

public class MysqlConnectionCloseInterceptor implements Interceptor {
    public void onError(Object mysqlObject, Object[] parameters, Throwable object, String className, String methodName) {

    }

    public Object[] onStart(Object mysqlObject, Object[] parameters, String className, String methodName) {
        try {
            if (mysqlObject instanceof TransformAccess) {

                ConnectionImpl connection = (ConnectionImpl) mysqlObject;
                // A connection that is already closed is skipped, so a repeated close does not
                // report a second destruction.
                if (connection.isClosed()) {
                    return new Object[] {};
                }

                // The value is the target id set by MysqlConnectionInterceptor; it is null when
                // that interceptor failed before storing it, and then nothing is reported.
                Integer connectionId =
                        ((Integer) ((TransformAccess) mysqlObject).getLopsAttribute());
                if (connectionId != null) {
                    MysqlCollector.onConnectionDestoyed(connectionId);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[] {};
    }

    public void onFinally(Object mysqlObject, Object[] parameters, Object result, String className, String methodName) {

    }


}
