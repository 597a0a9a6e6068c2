/*
 * Wires the producer aggregators into one collector and exposes static hooks that instrumentation
 * calls around sends. Each publish is tracked at three levels at once, client id, topic and queue,
 * through onPublishStart, onPublishError and onPublishFinally. Broker-level and transactional
 * sends have their own start, error and finally hooks. Each start must be followed by its finally
 * on the same thread, because the aggregators pass state between calls through thread-locals.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;

import java.util.Map;

import org.apache.rocketmq.common.message.MessageQueue;

public class RocketMqProducerCollector extends Collector {

    /**
     * Single shared collector; the static block below adds every aggregator to it and registers it
     * when the class is first initialized.
     */
    public static final RocketMqProducerCollector INSTANCE = new RocketMqProducerCollector();

    public static final RocketMqClientIdPublishAggregator CLIENT_ID_AGGREGATOR = new RocketMqClientIdPublishAggregator();
    public static final RocketMqTopicPublishAggregator TOPIC_AGGREGATOR = new RocketMqTopicPublishAggregator();
    public static final RocketMqQueuePublishAggregator QUEUE_AGGREGATOR = new RocketMqQueuePublishAggregator();
    public static final RocketMqBrokerPublishAggregator BROKER_AGGREGATOR = new RocketMqBrokerPublishAggregator();
    public static final RocketMqTransactionAggregator TRANSACTION_AGGREGATOR = new RocketMqTransactionAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();


    static {
        // Static fields above are initialized in textual order before this block runs, so every
        // aggregator exists when it is added, and register runs only after all six are attached.
        INSTANCE.addModelAggregator(CLIENT_ID_AGGREGATOR);
        INSTANCE.addModelAggregator(TOPIC_AGGREGATOR);
        INSTANCE.addModelAggregator(QUEUE_AGGREGATOR);
        INSTANCE.addModelAggregator(BROKER_AGGREGATOR);
        INSTANCE.addModelAggregator(TRANSACTION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void onTransactionStart(String clientId, String group) {
        TRANSACTION_AGGREGATOR.onStart(clientId, group);
    }

    public static void onTransactionFinally() {
        TRANSACTION_AGGREGATOR.onFinally();
    }

    public static void onTransactionError(String errorTraceId) {
        TRANSACTION_AGGREGATOR.onError(errorTraceId);
    }

    public static void onPublishStart(String clientId, String group, MessageQueue mq) {
        CLIENT_ID_AGGREGATOR.onStart(clientId, group);
        // mq must be non-null, because its topic is read here and it is also turned into the queue
        // key for the next aggregator.
        TOPIC_AGGREGATOR.onStart(clientId, group, mq.getTopic());
        QUEUE_AGGREGATOR.onStart(clientId, group, RocketMqUtils.constructQueueFromMq(mq));
    }

    public static void onPublishFinally(int msgCount, int msgBytes, boolean isSendFailed) {
        // Counts are added only for successful sends, and before the finally calls, because
        // onFinally clears the thread-locals the increments depend on; failed sends are still
        // timed.
        if (!isSendFailed) {
            CLIENT_ID_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            CLIENT_ID_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
            TOPIC_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            TOPIC_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
            QUEUE_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            QUEUE_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
        }
        CLIENT_ID_AGGREGATOR.onFinally();
        TOPIC_AGGREGATOR.onFinally();
        QUEUE_AGGREGATOR.onFinally();
    }

    public static void onPublishError(String errorTraceId) {
        CLIENT_ID_AGGREGATOR.onError(errorTraceId);
        TOPIC_AGGREGATOR.onError(errorTraceId);
        QUEUE_AGGREGATOR.onError(errorTraceId);
    }

    /**
     * Broker-level timing is separate from onPublishStart, so callers pair it with
     * onInnerSendFinally on their own.
     */
    public static void onInnerSendStart(String clientId, String group, String broker) {
        BROKER_AGGREGATOR.onStart(clientId, group, broker);
    }

    public static void onInnerSendFinally(int msgCount, int msgBytes, boolean isSendFailed) {
        if (!isSendFailed) {
            BROKER_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            BROKER_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
        }
        BROKER_AGGREGATOR.onFinally();
    }

    public static void onInnerSendError(String errorTraceId) {
        BROKER_AGGREGATOR.onError(errorTraceId);
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        //do nothing
    }

    @Override
    public String getCollectorName() {
        return "RocketMqProducer";
    }
}
