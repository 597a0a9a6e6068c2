/*
 * Undoes a consumer's registration before the cancel runs. The channel is dropped from
 * RabbitChannelHolder under the identifier that BasicConsumeInterceptor built from tag and
 * consumer, and the tag leaves the channel's manual-ack set. Only onStart has work; onError and
 * onFinally are empty.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitChannelHolder;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqConfig;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqContext;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Map;
import java.util.Set;

/**
 * Intercepts the cancel of a push consumer on ChannelN: args[0] is the consumer tag. Undoes what
 * BasicConsumeInterceptor registered; the consumer is read from the channel's _consumers (its
 * first field) before the cancel removes it.
 */
public class BasicCancelInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            ChannelN channel = (ChannelN) target;
            String consumerTag = (String) args[0];
            Map<String, Consumer> consumers = (Map<String, Consumer>) ((AttributeAccess) channel).getLopsFileds()[0];
            Consumer consumer = consumers.get(consumerTag);
            // A tag that is not in _consumers is skipped, such as one already cancelled or never
            // registered on this channel, because no identifier can be built without its consumer.
            if (consumer != null) {
                RabbitChannelHolder.unregisterChannel(RabbitMqUtils.generateConsumerId(consumerTag, consumer), channel);
            }
            Set<String> manualAckConsumers = (Set<String>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                    RabbitMqContext.SET_MANUAL_ACK_CONSUMERS);
            // remove returns true only if the tag was there, so the global manual-ack count drops
            // once per tag even if cancel is called twice. A consumer that never entered the set,
            // through autoAck or the cap, leaves the count untouched.
            if (manualAckConsumers != null && manualAckConsumers.remove(consumerTag)) {
                RabbitMqConfig.decrementManualAckConsumerCount();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object retValue, String className, String methodName) {
    }
}
