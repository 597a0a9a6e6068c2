/*
 * Traces one push delivery as its task runs. onStart reads the channel, consumer tag, consumer,
 * envelope and properties that HandlerConstructorInterceptor saved on the task. It starts a span
 * whose parent is the producer's trace id from the message headers, and starts the timing under
 * the consumer identifier. onError marks the thread and records the error. onFinally reports the
 * saved byte count and ends the span. The unacked-tag set and addUnackedTag are shared with
 * BasicGetInterceptor.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqContext;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.consumer.RabbitMqSampleFilter;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Map;
import java.util.Set;

/**
 * Intercepts the run of a push delivery (the task that ConsumerDispatcher.handleDelivery hands to
 * the consumer's thread), whose attributes HandlerConstructorInterceptor saved. The delivery is
 * timed by consumer identifier, its span continues the producer's trace, and a delivery to a
 * manual-ack consumer waits for its ack in the channel's set of unacked delivery tags.
 */
public class HandleDeliveryInterceptor implements Interceptor {

    /**
     * Kept per thread because one instance serves every consumer thread. It must be removed in
     * onFinally, or the next delivery on that thread would be counted as failed.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            RabbitMqConsumerCollector.initTag();
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                // run takes no arguments, so every value comes from the attributes that the task's
                // constructor stored.
                ChannelN channel = (ChannelN) TransformAccessUtils.getFromLopsAttributeMap(target, RabbitMqContext.CHANNEL);
                String consumerTag = (String) TransformAccessUtils.getFromLopsAttributeMap(target, RabbitMqContext.CONSUMER_TAG);
                Consumer consumer = (Consumer) TransformAccessUtils.getFromLopsAttributeMap(target, RabbitMqContext.CONSUMER);
                Envelope envelope = (Envelope) TransformAccessUtils.getFromLopsAttributeMap(target, RabbitMqContext.ENVELOP);
                AMQP.BasicProperties properties = (AMQP.BasicProperties) TransformAccessUtils.getFromLopsAttributeMap(target,
                        RabbitMqContext.BASIC_PROPERTIES);
                // This is the identifier under which BasicConsumeInterceptor registered the
                // channel, so the timing and the channel lookup share a key.
                String identifier = RabbitMqUtils.generateConsumerId(consumerTag, consumer);

                Map<String, Object> headers = properties == null ? null : properties.getHeaders();
                // No properties, no headers or no trace-id header all give a null parent id. A
                // non-string header value is turned into text with toString.
                Object producerTraceId = headers == null ? null : headers.get(RabbitMqContext.RENDAREL_TRACEID);
                StartTraceRequest request = new StartTraceRequest(className, methodName,
                        producerTraceId == null ? null : producerTraceId.toString(), null, null);
                request.setKind("RabbitMqConsumer");
                request.setSource(identifier);
                request.setRealSource(identifier);
                request.setSampleFilter(new RabbitMqSampleFilter());
                SpanEvent spanEvent = TraceCollector.onStart(request);
                if (spanEvent != null) {
                    spanEvent.addTag(RabbitMqContext.CONNECTION, channel.getConnection().toString());
                    spanEvent.addTag(RabbitMqContext.CHANNEL_NUM, String.valueOf(channel.getChannelNumber()));
                    spanEvent.addTag(RabbitMqContext.CONSUMER_TAG, consumerTag);
                    spanEvent.addTag(RabbitMqContext.EXCHANGE, envelope.getExchange());
                    spanEvent.addTag(RabbitMqContext.ROUTING_KEY, envelope.getRoutingKey());
                    RabbitMqUtils.addRendaRelAttr(spanEvent, properties);
                }
                RabbitMqConsumerCollector.onHandleDeliveryStart(identifier, channel);

                Set<String> manualAckConsumers = (Set<String>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                        RabbitMqContext.SET_MANUAL_ACK_CONSUMERS);
                // Only consumers that BasicConsumeInterceptor recorded as manual-ack are tracked.
                // An autoAck consumer's messages are settled on delivery, and a consumer left out
                // past MAX_CACHED_MANUAL_ACK_CONSUMERS is not tracked.
                if (manualAckConsumers != null && manualAckConsumers.contains(consumerTag)) {
                    // The tag is stored before the handler's own code runs, so an ack that the
                    // handler sends inside this run already finds it in the set.
                    BasicGetInterceptor.addUnackedTag(channel, envelope.getDeliveryTag());
                }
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
                RabbitMqConsumerCollector.onError(TraceCollector.getTraceId(), true);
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
                // The count is absent when the constructor interceptor stored none; the delivery
                // then counts 0 bytes.
                Integer bytesCount = (Integer) TransformAccessUtils.getFromLopsAttributeMap(target, RabbitMqContext.BYTES_COUNT);
                RabbitMqConsumerCollector.onHandleDeliveryFinally(bytesCount == null ? 0 : bytesCount,
                        Boolean.TRUE.equals(hasErrorLocal.get()));
                TraceCollector.onFinally();
                hasErrorLocal.remove();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
