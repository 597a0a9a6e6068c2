/*
 * Reverses ConnectionOpenInterceptor's bookkeeping after the hooked finishShutdown runs, for
 * targets whose isStarted attribute is TRUE. It removes the attribute, lowers the connection
 * count, tells the collector, reports the shutdown signal as an exception, and unregisters the
 * connection.
 */
package com.rendarel.apm.plugin.rabbitmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionCounter;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionHolder;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqCommonCollector;
import com.rabbitmq.client.impl.AMQConnection;

public class ConnectionShutdownInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable err, String className, String methodName) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            Boolean isStarted = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(target, "isStarted");
            // Connections that never started successfully, or were already handled, are skipped,
            // so each counted connection is decremented once.
            if (Boolean.TRUE.equals(isStarted)) {
                // The attribute goes before any counter changes, so a failure further down cannot
                // lead to a second decrement on a later call.
                TransformAccessUtils.getFromAndRemoveLopsAttributeMap(target, "isStarted");
                AMQConnection connection = (AMQConnection) target;
                String connectionStr = connection.toString();
                RabbitConnectionCounter.decrementConnectionCount(connectionStr);
                RabbitMqCommonCollector.onConnectionClose(connectionStr);
                // args[0] is the ShutdownSignalException parameter of the finishShutdown signature
                // registered in AMQConnectionListener, so each counted shutdown also yields one
                // exception event.
                RabbitMqCommonCollector.onException((Throwable) args[0]);
                // The connection leaves RabbitConnectionHolder only after the counts and events
                // have been recorded.
                RabbitConnectionHolder.unregisterConnection(connection);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
