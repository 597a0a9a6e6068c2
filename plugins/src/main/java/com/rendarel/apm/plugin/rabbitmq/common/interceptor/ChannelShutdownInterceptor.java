/*
 * Undoes ChannelOpenInterceptor's bookkeeping after the hooked shutdown method runs, acting only
 * on a channel whose isStarted attribute is TRUE. It removes the attribute, lowers the channel
 * count for the owning connection, tells the collector, then unregisters the channel from
 * RabbitChannelHolder; onError does nothing here.
 */
package com.rendarel.apm.plugin.rabbitmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitChannelHolder;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionCounter;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqCommonCollector;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.ChannelN;

public class ChannelShutdownInterceptor implements Interceptor {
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
            // A channel that never opened successfully, or was already shut down once, lacks a
            // TRUE attribute, so each successful open is decremented at most once.
            if (Boolean.TRUE.equals(isStarted)) {
                // The attribute is removed before the counters change, so if a later step throws,
                // another shutdown call will not decrement again.
                TransformAccessUtils.getFromAndRemoveLopsAttributeMap(target, "isStarted");
                Channel channel = (Channel) target;
                Connection connection = channel.getConnection();
                // Uses the same toString key as the increment in ChannelOpenInterceptor, so both
                // update the same counter entry.
                String connectionStr = connection.toString();
                RabbitConnectionCounter.decrementChannelCount(connectionStr);
                RabbitMqCommonCollector.onChannelClose(connectionStr);
                RabbitChannelHolder.unregisterChannel((ChannelN) target);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
