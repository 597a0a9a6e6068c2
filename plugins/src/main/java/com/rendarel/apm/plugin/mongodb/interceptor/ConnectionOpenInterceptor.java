/*
 * Traces the opening of a connection. onStart opens a span, and onError records the exception with
 * both the collector and the trace. onFinally closes the span and then counts the opened
 * connection under its address. Each step runs only while the collector is enabled and logs its
 * own Exceptions instead of passing them to the driver.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.MongoUtils;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;

public class ConnectionOpenInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                TraceCollector.onStart(className, methodName, "MongoDb");
            }
        } catch (Exception createConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", createConnectionException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable ex, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                MongoDbCollector.onException(ex);
                TraceCollector.onError(ex);
            }
        } catch (Exception createConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", createConnectionException);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object ret, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                // The span is closed first, so a failure reading the address from obj still leaves
                // the trace balanced. No earlier error is checked here, so connectionOpen is
                // reported whether or not onError ran.
                TraceCollector.onFinally();
                MongoDbCollector.connectionOpen(MongoUtils.getConnectionAddress(obj));
            }
        } catch (Exception createConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", createConnectionException);
        }
    }

}
