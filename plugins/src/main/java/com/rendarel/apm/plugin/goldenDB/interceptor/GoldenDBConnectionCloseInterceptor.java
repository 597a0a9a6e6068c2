/*
 * Runs before GoldenDB ConnectionImpl.close to report the connection's end to MysqlCollector. It
 * reads the connection id that GoldenDBConnectionInterceptor stored on the object. It reports the
 * id only while the connection is still open, so a second close does not report the same id again.
 * Errors are logged and never reach the caller.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.internal.core.io.ConnectionImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

public class GoldenDBConnectionCloseInterceptor implements Interceptor {

    @Override
    public void onError(Object mysqlObject, Object[] args, Throwable th, String className,
                        String methodName) {

    }

    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {
        try {
            if (mysqlObject instanceof TransformAccess) {
                ConnectionImpl closeConnection = (ConnectionImpl) mysqlObject;
                // This check runs in onStart, before close itself. After close, isClosed would
                // already be true and the id would never be reported.
                if (!closeConnection.isClosed()) {
                    Integer connectionId = (Integer) ((TransformAccess) mysqlObject).getLopsAttribute();
                    // The id is null if the construction interceptor failed before storing it;
                    // nothing is reported then.
                    if (connectionId != null) {
                        MysqlCollector.onConnectionDestoyed(connectionId);
                    }
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onFinally(Object mysqlObject, Object[] args, Object th, String className,
                          String methodName) {

    }

}
