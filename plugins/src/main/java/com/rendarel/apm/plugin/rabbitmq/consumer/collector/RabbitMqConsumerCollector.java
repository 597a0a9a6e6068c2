/*
 * Static entry points that RabbitMQ client instrumentation calls to feed consumer metrics. Class
 * initialization builds the singleton, attaches the connection-consume, push-consume and exception
 * aggregators and registers it, so the first use of any static method sets everything up. Consume
 * and handleDelivery each run as a start/finally pair on one thread, with onError possibly called
 * in between. onAck and onReject settle delivery tags held in the channel's unacked set and report
 * the settled counts to both aggregators.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @Description : RabbitMQ Consumer 采集器. <br>
 */
@SuppressWarnings("unchecked")
public class RabbitMqConsumerCollector extends Collector {

    /**
     * Guards initTag so the tag is added only once. Because the field is volatile, the
     * unsynchronized first check sees a write made under the lock.
     */
    public static volatile boolean isInited = false;

    public static final RabbitMqConsumerCollector INSTANCE = new RabbitMqConsumerCollector();
    public static final RabbitMqConnectionConsumeInvokeAggregator CONNECTION_CONSUME_AGGREGATOR = new RabbitMqConnectionConsumeInvokeAggregator();
    public static final RabbitMqPushConsumeAggregator PUSH_CONSUME_AGGREGATOR = new RabbitMqPushConsumeAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    static {
        // RabbitMqSampleFilter finds the push aggregator by its name in this collector's map, so
        // it must be added here.
        INSTANCE.addModelAggregator(CONNECTION_CONSUME_AGGREGATOR);
        INSTANCE.addModelAggregator(PUSH_CONSUME_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);

        INSTANCE.register();
    }

    @Override
    public String getCollectorName() {
        return "RabbitMqConsumer";
    }

    @Override
    public void parseParameter(Map<String, String> config) {
        PUSH_CONSUME_AGGREGATOR.parseParameters(config);
    }

    public static void onConsumeStart(AMQConnection connection) {
        CONNECTION_CONSUME_AGGREGATOR.onStart(connection);
    }

    /**
     * Only successful messages are counted, while failed ones still end timing through onFinally.
     * The counters run first because they need the per-thread stats that a finally call ends; the
     * push aggregator's onFinally, for example, clears its thread-locals.
     */
    public static void onConsumeFinally(int bytesCount, boolean hasError) {
        if (!hasError) {
            CONNECTION_CONSUME_AGGREGATOR.incrementConsumedMsgCount();
            CONNECTION_CONSUME_AGGREGATOR.incrementConsumedBytesCount(bytesCount);
            CONNECTION_CONSUME_AGGREGATOR.setMaxSingleMsgBytes(bytesCount);
        }
        CONNECTION_CONSUME_AGGREGATOR.onFinally();
    }

    public static void onHandleDeliveryStart(String identifier, ChannelN channelN) {
        PUSH_CONSUME_AGGREGATOR.onStart(identifier, channelN);
    }

    public static void onHandleDeliveryFinally(int bytesCount, boolean hasError) {
        if (!hasError) {
            PUSH_CONSUME_AGGREGATOR.incrementConsumedMsgCount();
            PUSH_CONSUME_AGGREGATOR.incrementConsumedBytesCount(bytesCount);
            PUSH_CONSUME_AGGREGATOR.setMaxSingleMsgBytes(bytesCount);
        }
        PUSH_CONSUME_AGGREGATOR.onFinally();
    }

    /**
     * The connection aggregator always receives the error, but the push aggregator receives it
     * only in push mode.
     */
    public static void onError(String errorTraceId, boolean pushMode) {
        CONNECTION_CONSUME_AGGREGATOR.onError(errorTraceId);
        if (pushMode) {
            PUSH_CONSUME_AGGREGATOR.onError(errorTraceId);
        }
    }

    @SuppressWarnings("javadoc")
    public static int onAck(ChannelN channel, long deliveryTag, boolean multiple) {
        // Delivery tags that are not yet settled, kept in the channel's attribute map. If the set
        // is absent, nothing is counted and 0 is returned.
        Set<Long> unackedTags = (Set<Long>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                        "unackedMessageDeliveryTags");

        int ackedMsgCount = 0;
        if (unackedTags != null) {
            String connection = channel.getConnection().toString();
            // With multiple, every tag up to and including deliveryTag is settled. For example,
            // tags {3, 5, 8} with deliveryTag 5 removes 3 and 5 and counts 2. Removing through the
            // iterator avoids a ConcurrentModificationException during the loop.
            if (multiple) {
                Iterator<Long> iterator = unackedTags.iterator();
                while (iterator.hasNext()) {
                    long messageDeliveryTag = iterator.next().longValue();
                    if (messageDeliveryTag <= deliveryTag) {
                        iterator.remove();
                        ackedMsgCount++;
                    }
                }
            }
            else {
                // deliveryTag is boxed to Long so it matches the set's elements. An unknown or
                // already settled tag counts 0.
                boolean isRemoved = unackedTags.remove(deliveryTag);
                if (isRemoved) {
                    ackedMsgCount++;
                }
            }

            CONNECTION_CONSUME_AGGREGATOR.incrementManualAckCount(connection, ackedMsgCount);
            PUSH_CONSUME_AGGREGATOR.incrementManualAckCount(ackedMsgCount);
        }

        return ackedMsgCount;
    }

    @SuppressWarnings("javadoc")
    public static int[] onReject(ChannelN channel, long deliveryTag, boolean multiple, boolean requeue) {
        Set<Long> unackedTags = (Set<Long>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                        "unackedMessageDeliveryTags");

        int rejectedMsgCount = 0;
        int requeuedMsgCount = 0;
        if (unackedTags != null) {
            String connection = channel.getConnection().toString();
            if (multiple) {
                Iterator<Long> iterator = unackedTags.iterator();
                while (iterator.hasNext()) {
                    long messageDeliveryTag = iterator.next().longValue();
                    if (messageDeliveryTag <= deliveryTag) {
                        iterator.remove();
                        rejectedMsgCount++;
                    }
                }
            }
            else {
                boolean isRemoved = unackedTags.remove(deliveryTag);
                if (isRemoved) {
                    rejectedMsgCount++;
                }
            }

            // Requeue applies to all rejected messages at once, so the requeued count either
            // equals the rejected count or stays 0.
            if (requeue) {
                requeuedMsgCount = rejectedMsgCount;
            }
            CONNECTION_CONSUME_AGGREGATOR.incrementRejectCount(connection, rejectedMsgCount);
            CONNECTION_CONSUME_AGGREGATOR.incrementRequeueCount(connection, requeuedMsgCount);
            PUSH_CONSUME_AGGREGATOR.incrementRejectCount(rejectedMsgCount);
            PUSH_CONSUME_AGGREGATOR.incrementRequeueCount(requeuedMsgCount);
        }

        // Index 0 holds the rejected count and index 1 the requeued count. Both are 0 when the tag
        // set is absent.
        return new int[] { rejectedMsgCount, requeuedMsgCount };
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    public static void initTag() {
        if (!isInited) {
            // Double-checked locking on the shared tag collection stops concurrent first callers
            // from adding the tag twice.
            synchronized (CollectorManager.TAGS) {
                if (!isInited) {
                    CollectorManager.addTag("RabbitMqConsumer");
                    isInited = true;
                }
            }
        }
    }
}
