/*
 * Records a nack or reject after it has run. onStart opens a span and onError marks the thread.
 * onFinally tags the span with connection, channel, multiple and requeue. Then, only if the call
 * did not fail, it asks RabbitMqConsumerCollector.onReject to settle the unacked tags and puts the
 * two counts it returns on the span. BasicRejectInterceptor reuses all of this through the two
 * hooks below.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqContext;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rabbitmq.client.impl.ChannelN;

/**
 * Intercepts a nack on ChannelN: args[0] is the delivery tag, args[1] the multiple flag, args[2]
 * the requeue flag. The unacked messages that it settles count as rejected (and requeued).
 */
public class BasicNackInterceptor implements Interceptor {

    /**
     * Per-thread error flag, set in onError and cleared at the end of onFinally.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    /**
     * Hook for the multiple flag, which a subclass whose method takes different arguments
     * overrides. The cast unboxes, so a null argument throws and the catch in onFinally logs it.
     */
    protected boolean multiple(Object[] args) {
        return (Boolean) args[1];
    }

    protected boolean requeue(Object[] args) {
        return (Boolean) args[2];
    }

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            RabbitMqConsumerCollector.initTag();
            if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
                TraceCollector.onStart(className, methodName, "RabbitMqConsumer");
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
                ChannelN channel = (ChannelN) target;
                boolean multiple = multiple(args);
                boolean requeue = requeue(args);
                // This is null when onStart opened no span; the settling below still runs.
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if (spanEvent != null) {
                    spanEvent.addTag(RabbitMqContext.CONNECTION, channel.getConnection().toString());
                    spanEvent.addTag(RabbitMqContext.CHANNEL_NUM, String.valueOf(channel.getChannelNumber()));
                    spanEvent.addTag(RabbitMqContext.MULTIPLE, String.valueOf(multiple));
                    spanEvent.addTag(RabbitMqContext.REQUEUE, String.valueOf(requeue));
                }
                // A nack that threw is taken to have settled nothing, so the unacked set and the
                // reject counts stay as they were.
                if (!Boolean.TRUE.equals(hasErrorLocal.get())) {
                    int[] counts = RabbitMqConsumerCollector.onReject(channel, (Long) args[0], multiple, requeue);
                    if (spanEvent != null) {
                        // counts[0] is the number of messages rejected and counts[1] the number
                        // requeued, both as onReject returns them.
                        spanEvent.addTag(RabbitMqContext.REJECTED_MSG_COUNT, String.valueOf(counts[0]));
                        spanEvent.addTag(RabbitMqContext.REQUEUED_MSG_COUNT, String.valueOf(counts[1]));
                    }
                }
                // The tags go on before onFinally ends the span.
                TraceCollector.onFinally();
                hasErrorLocal.remove();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
