/*
 * Reports a MongoDB connection close to the collector before the close runs, passing the
 * connection's address and the reason read from it. Reading the reason has its own guard: if it
 * throws, the reason stays UNKNOWN, the failure is logged as an unsupported driver version, and
 * the close is still reported. The outer catch logs any other failure. onError and onFinally do
 * nothing.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.mongodb.ConnectionCloseReason;
import com.rendarel.apm.plugin.mongodb.MongoUtils;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;

public class ConnectionCloseInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                // args[0] is taken as the connection being closed. Its address is read before the
                // reason, so a failure reading the address skips the report entirely.
                Object connection = args[0];
                String host = MongoUtils.getConnectionAddress(connection);
                ConnectionCloseReason reason = ConnectionCloseReason.UNKNOWN;
                try {
                    reason = MongoUtils.getConnectionCloseReason(connection);
                } catch (Exception e) {
                    LogFactory.getLogger().log(Level.SEVERE, "Unsupported Mongo Driver Version.", e);
                }
                MongoDbCollector.connectionClose(host, reason);
            }
        } catch (Exception closeConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", closeConnectionException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable ex, String className, String methodName) {

    }

    @Override
    public void onFinally(Object obj, Object[] args, Object ret, String className, String methodName) {

    }
}
