package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitChannelHolder;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqConfig;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqContext;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intercepts the registration of a push consumer on ChannelN: args[1] is the autoAck flag, args[6]
 * the consumer, and the result the consumer tag (given by the server when args[2] is empty). The
 * channel is registered under the consumer's identifier, and a consumer without autoAck is kept in
 * the channel's set of manual-ack consumers (up to MAX_CACHED_MANUAL_ACK_CONSUMERS in all), whose
 * deliveries then wait for their ack.
 */
public class BasicConsumeInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // Runs on every registration, even when the collector is disabled.
        RabbitMqConsumerCollector.initTag();
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                RabbitMqConsumerCollector.onException(throwable);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object retValue, String className, String methodName) {
        try {
            // Without a returned tag there is nothing to key the channel or the set entry by.
            if (retValue == null || !RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                return;
            }
            ChannelN channel = (ChannelN) target;
            String consumerTag = (String) retValue;
            RabbitChannelHolder.registerChannel(RabbitMqUtils.generateConsumerId(consumerTag, (Consumer) args[6]), channel);
            // Any args[1] other than Boolean.TRUE, including null, counts as manual ack. The limit
            // check is unlocked, so concurrent registrations can pass it together.
            if (!Boolean.TRUE.equals(args[1])
                    && RabbitMqConfig.getManualAckConsumerCount() < RabbitMqConfig.MAX_CACHED_MANUAL_ACK_CONSUMERS) {
                Set<String> consumers;
                // Locks the channel so two registrations on it cannot each create and save their
                // own set, which would lose one set's tags.
                synchronized (channel) {
                    consumers = (Set<String>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                            RabbitMqContext.SET_MANUAL_ACK_CONSUMERS);
                    if (consumers == null) {
                        consumers = ConcurrentHashMap.newKeySet();
                        TransformAccessUtils.saveToLopsAttributeMap(channel, RabbitMqContext.SET_MANUAL_ACK_CONSUMERS, consumers);
                    }
                }
                // add returns false for a tag already present, so re-registering a tag does not
                // count it twice. BasicCancelInterceptor decrements the count when the tag is
                // removed.
                if (consumers.add(consumerTag)) {
                    RabbitMqConfig.incrementManualAckConsumerCount();
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
