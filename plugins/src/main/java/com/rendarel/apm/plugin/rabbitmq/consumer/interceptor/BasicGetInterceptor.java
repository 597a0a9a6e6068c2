/*
 * Times a single basicGet and tracks its message. onStart opens a RabbitMqConsumer span tagged
 * with connection, channel number, queue and autoAck, and starts the timing by connection. onError
 * marks the thread. onFinally counts the body bytes, records a non-autoAck delivery tag, copies
 * the producer's attributes onto the span, and ends both timing and span. addUnackedTag is also
 * used by HandleDeliveryInterceptor for push deliveries.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqConfig;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqContext;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intercepts a get on ChannelN: args[0] is the queue, args[1] the autoAck flag. The call is timed by
 * the connection, a message got without autoAck waits for its ack in the channel's set of unacked
 * delivery tags, and the span carries the producer's trace id.
 */
public class BasicGetInterceptor implements Interceptor {

    /**
     * One instance serves every thread, so the error flag is kept per thread: it is set in
     * onError, then read and removed in onFinally of the same call.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            RabbitMqConsumerCollector.initTag();
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                ChannelN channel = (ChannelN) target;
                // The span may be null; the timing by connection still starts either way.
                SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "RabbitMqConsumer");
                if (spanEvent != null) {
                    spanEvent.addTag(RabbitMqContext.CONNECTION, channel.getConnection().toString());
                    spanEvent.addTag(RabbitMqContext.CHANNEL_NUM, String.valueOf(channel.getChannelNumber()));
                    spanEvent.addTag(RabbitMqContext.QUEUE, (String) args[0]);
                    spanEvent.addTag(RabbitMqContext.AUTO_ACK, String.valueOf(args[1]));
                }
                RabbitMqConsumerCollector.onConsumeStart(channel.getConnection());
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                RabbitMqConsumerCollector.onException(throwable);
                RabbitMqConsumerCollector.onError(TraceCollector.getTraceId(), false);
                TraceCollector.onError(throwable);
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object retValue, String className, String methodName) {
        try {
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                boolean hasError = Boolean.TRUE.equals(hasErrorLocal.get());
                GetResponse response = (GetResponse) retValue;
                int bytesCount = 0;
                if (response != null) {
                    // A 512-byte body counts 512; a response with a null body counts 0, as does no
                    // response at all.
                    bytesCount = response.getBody() == null ? 0 : response.getBody().length;
                    // args[1] arrives boxed. equals keeps a null flag from being unboxed, and a
                    // null flag is treated as manual ack.
                    if (!Boolean.TRUE.equals(args[1])) {
                        addUnackedTag((ChannelN) target, response.getEnvelope().getDeliveryTag());
                    }
                    RabbitMqUtils.addRendaRelAttr(TraceCollector.getSpanEvent(), response.getProps());
                }
                // an empty queue (no response) is a call without a message
                RabbitMqConsumerCollector.onConsumeFinally(bytesCount, hasError || response == null);
                TraceCollector.onFinally();
                // Cleared so that a later call on the same thread does not inherit the error.
                hasErrorLocal.remove();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * Keeps a delivery tag that waits for its ack, reject or nack in the channel's set, up to
     * MAX_CACHED_UNACK_TAGS_PER_CHANNEL tags.
     */
    static void addUnackedTag(ChannelN channel, long deliveryTag) {
        // The set is first read without the lock. Only when it is missing does the thread lock the
        // channel and look again, so two threads cannot each create and save their own set. This
        // is the same channel lock BasicConsumeInterceptor takes for the manual-ack set.
        Set<Long> tags = (Set<Long>) TransformAccessUtils.getFromLopsAttributeMap(channel, RabbitMqContext.SET_UNACK_TAGS);
        if (tags == null) {
            synchronized (channel) {
                tags = (Set<Long>) TransformAccessUtils.getFromLopsAttributeMap(channel, RabbitMqContext.SET_UNACK_TAGS);
                if (tags == null) {
                    tags = ConcurrentHashMap.newKeySet();
                    TransformAccessUtils.saveToLopsAttributeMap(channel, RabbitMqContext.SET_UNACK_TAGS, tags);
                }
            }
        }
        // The cap bounds memory per channel: once MAX_CACHED_UNACK_TAGS_PER_CHANNEL tags wait,
        // further tags are not kept. A repeated tag adds nothing, as the set holds each value
        // once.
        if (tags.size() < RabbitMqConfig.MAX_CACHED_UNACK_TAGS_PER_CHANNEL) {
            tags.add(deliveryTag);
        }
    }
}
