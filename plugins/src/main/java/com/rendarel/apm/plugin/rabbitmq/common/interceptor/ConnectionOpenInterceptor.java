/*
 * Counts a connection as open once the hooked start method finishes without error, using the same
 * per-thread error flag pattern as ChannelOpenInterceptor. On success it marks the target with an
 * isStarted attribute, raises the connection count keyed by toString, tells the collector, and
 * registers the connection with RabbitConnectionHolder. ConnectionShutdownInterceptor reverses
 * these steps for targets carrying the attribute.
 */
package com.rendarel.apm.plugin.rabbitmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionCounter;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionHolder;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqCommonCollector;
import com.rabbitmq.client.impl.AMQConnection;

public class ConnectionOpenInterceptor implements Interceptor {

    static {
        // Runs once when this class is initialized. It reads the client jar's version from
        // AMQConnection's protection domain and passes it to the collector before any connection
        // is intercepted.
        RabbitMqCommonCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(AMQConnection.class
                .getProtectionDomain()));
    }

    /**
     * Set by onError and read then cleared by onFinally, which requires both callbacks for one
     * start call to run on the same thread.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable err, String className, String methodName) {
        try {
            if (RabbitMqCommonCollector.INSTANCE.isEnable()) {
                RabbitMqCommonCollector.onException(err);
            }

            // The flag is set regardless of whether the collector is enabled, so a failed start is
            // never counted or registered.
            hasErrorLocal.set(Boolean.TRUE);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            boolean hasError = false;
            if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                hasError = true;
            }

            if (!hasError) {
                Boolean isStarted = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(target, "isStarted");
                // A repeated start on an already counted target finds TRUE and is skipped, so each
                // connection is counted and registered once.
                if (!Boolean.TRUE.equals(isStarted)) {
                    TransformAccessUtils.saveToLopsAttributeMap(target, "isStarted", Boolean.TRUE);

                    AMQConnection connection = (AMQConnection) target;
                    // This string is the counter key, and ConnectionShutdownInterceptor must build
                    // its key the same way to decrement the matching entry.
                    String connectionStr = connection.toString();
                    RabbitConnectionCounter.incrementConnectionCount(connectionStr);
                    RabbitMqCommonCollector.onConnectionCreation(connectionStr);

                    // Registration comes last, so only connections whose counting succeeded are
                    // put in the holder.
                    RabbitConnectionHolder.registerConnection(connection);
                }
            }

            // Clearing the flag keeps an earlier failure on this thread from blocking the count of
            // a later start.
            hasErrorLocal.remove();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
