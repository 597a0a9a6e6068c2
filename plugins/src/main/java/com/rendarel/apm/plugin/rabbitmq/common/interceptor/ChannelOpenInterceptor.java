/*
 * Counts a channel as open once the hooked open method finishes without error, using a per-thread
 * flag that onError sets and onFinally reads and clears. A successful open marks the target with
 * an isStarted attribute, raises RabbitConnectionCounter's channel count for the owning
 * connection, and tells RabbitMqCommonCollector. ChannelShutdownInterceptor looks for that same
 * attribute to undo the count.
 */
package com.rendarel.apm.plugin.rabbitmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionCounter;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqCommonCollector;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;

public class ChannelOpenInterceptor implements Interceptor {
    /**
     * Only onError sets this flag and only onFinally clears it, so it depends on both callbacks
     * for one call running on the same thread.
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

            // The flag is set even when the collector is disabled, so a failed open is never
            // counted either way.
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
                // This guard counts each channel once: a second open on the same target finds TRUE
                // and skips the increment.
                if (!Boolean.TRUE.equals(isStarted)) {
                    TransformAccessUtils.saveToLopsAttributeMap(target, "isStarted", Boolean.TRUE);

                    ChannelN channelN = (ChannelN) target;
                    AMQConnection connection = channelN.getConnection();
                    // The connection's toString is the key for the counter, and the shutdown
                    // interceptor derives its decrement key the same way.
                    String connectionStr = connection.toString();
                    RabbitConnectionCounter.incrementChannelCount(connectionStr);
                    RabbitMqCommonCollector.onChannelCreation(connectionStr);
                }
            }

            // Clearing the flag stops one failed call from suppressing the count of a later
            // successful open on this thread.
            hasErrorLocal.remove();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
