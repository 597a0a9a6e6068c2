/*
 * Holds the single RocketMQ consumer collector and the static hooks that instrumentation calls
 * around push consumption and message pulls. Each hook forwards to shared aggregator instances
 * that are keyed by listener, clientId, topic or queue. Push consumption runs as
 * onPushConsumeStart, then onPushConsumeError if it failed, then onPushConsumeFinally. Synchronous
 * pulls follow the same order with onPullStart, onPullError and onPullFinally. Asynchronous pulls
 * instead carry their per-request records in a map: onPullStartAsync returns that map, and the
 * caller stores it under "records" in the context it passes to onPullErrorAsync or
 * onPullFinallyAsync.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageQueue;

public class RocketMqConsumerCollector extends Collector {

    /**
     * The one shared collector. The static block below attaches every aggregator to it and
     * registers it.
     */
    public static final RocketMqConsumerCollector INSTANCE = new RocketMqConsumerCollector();

    /**
     * These are public static, so the hooks in this class and any other code reach the same
     * aggregator instances and update the same counters.
     */
    public static final RocketMqConsumeListenerAggregator CONSUME_LISTENER_AGGREGATOR = new RocketMqConsumeListenerAggregator();
    public static final RocketMqConsumeServicePoolAggregator CONSUME_SERVICE_POOL_AGGREGATOR = new RocketMqConsumeServicePoolAggregator();
    public static final RocketMqClientIdConsumeAggregator CLIENT_ID_CONSUME_AGGREGATOR = new RocketMqClientIdConsumeAggregator();
    public static final RocketMqTopicConsumeAggregator TOPIC_CONSUME_AGGREGATOR = new RocketMqTopicConsumeAggregator();
    public static final RocketMqQueueConsumeAggregator QUEUE_CONSUME_AGGREGATOR = new RocketMqQueueConsumeAggregator();

    public static final RocketMqClientIdPullAggregator CLIENT_ID_PULL_AGGREGATOR = new RocketMqClientIdPullAggregator();
    public static final RocketMqTopicPullAggregator TOPIC_PULL_AGGREGATOR = new RocketMqTopicPullAggregator();
    public static final RocketMqQueuePullAggregator QUEUE_PULL_AGGREGATOR = new RocketMqQueuePullAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    static {
        //设置相应的aggregator
        INSTANCE.addModelAggregator(CONSUME_LISTENER_AGGREGATOR);
        // Nine aggregators are added, and register() is called only after all of them. The block
        // runs once, when the class is first loaded, for example on the first call to any hook.
        INSTANCE.addModelAggregator(CONSUME_SERVICE_POOL_AGGREGATOR);
        INSTANCE.addModelAggregator(CLIENT_ID_CONSUME_AGGREGATOR);
        INSTANCE.addModelAggregator(TOPIC_CONSUME_AGGREGATOR);
        INSTANCE.addModelAggregator(QUEUE_CONSUME_AGGREGATOR);

        INSTANCE.addModelAggregator(CLIENT_ID_PULL_AGGREGATOR);
        INSTANCE.addModelAggregator(TOPIC_PULL_AGGREGATOR);
        INSTANCE.addModelAggregator(QUEUE_PULL_AGGREGATOR);

        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);

        INSTANCE.register();
    }

    /**
     * The consume-pool aggregator is not touched here, because it reads its figures from the
     * services at harvest time. The topic and queue aggregators each record a start on their stats
     * entry and keep that entry and its start time in their statsLocal and startTimeLocal holders.
     */
    public static void onPushConsumeStart(String consumeListenerId, String clientId, String group, MessageQueue mq) {

        CONSUME_LISTENER_AGGREGATOR.onStart(consumeListenerId);
        CLIENT_ID_CONSUME_AGGREGATOR.onStart(clientId, group);
        TOPIC_CONSUME_AGGREGATOR.onStart(clientId, group, mq.getTopic());
        // mq must be non-null. The topic key comes from mq.getTopic(), while the queue key is
        // derived by RocketMqUtils.constructQueueFromMq.
        QUEUE_CONSUME_AGGREGATOR.onStart(clientId, group, RocketMqUtils.constructQueueFromMq(mq));

    }

    /**
     * When hasError is true, no counts are added. A failed batch of 10 messages of 2048 bytes adds
     * nothing to any counter. onFinally is still called on all four aggregators, so every started
     * consume is closed either way.
     */
    public static void onPushConsumeFinally(int msgCount, int msgBytes, int reconsumeTimes, boolean hasError) {

        //如果没有发生异常
        if (!hasError) {

            CONSUME_LISTENER_AGGREGATOR.incrementConsumedMsgCount(msgCount);
            CONSUME_LISTENER_AGGREGATOR.incrementConsumedBytesCount(msgBytes);
            CONSUME_LISTENER_AGGREGATOR.incrementReconsumeTimes(reconsumeTimes);

            CLIENT_ID_CONSUME_AGGREGATOR.incrementConsumedMsgCount(msgCount);
            CLIENT_ID_CONSUME_AGGREGATOR.incrementConsumedBytesCount(msgBytes);
            CLIENT_ID_CONSUME_AGGREGATOR.incrementReconsumeTimes(reconsumeTimes);

            TOPIC_CONSUME_AGGREGATOR.incrementConsumedMsgCount(msgCount);
            TOPIC_CONSUME_AGGREGATOR.incrementConsumedBytesCount(msgBytes);
            TOPIC_CONSUME_AGGREGATOR.incrementReconsumeTimes(reconsumeTimes);

            QUEUE_CONSUME_AGGREGATOR.incrementConsumedMsgCount(msgCount);
            QUEUE_CONSUME_AGGREGATOR.incrementConsumedBytesCount(msgBytes);
            QUEUE_CONSUME_AGGREGATOR.incrementReconsumeTimes(reconsumeTimes);
        }

        CONSUME_LISTENER_AGGREGATOR.onFinally();
        CLIENT_ID_CONSUME_AGGREGATOR.onFinally();
        TOPIC_CONSUME_AGGREGATOR.onFinally();
        QUEUE_CONSUME_AGGREGATOR.onFinally();
    }

    /**
     * The same errorTraceId goes to all four consume aggregators. The pool aggregator and the
     * exception aggregator are not told about it.
     */
    public static void onPushConsumeError(String errorTraceId) {

        CONSUME_LISTENER_AGGREGATOR.onError(errorTraceId);
        CLIENT_ID_CONSUME_AGGREGATOR.onError(errorTraceId);
        TOPIC_CONSUME_AGGREGATOR.onError(errorTraceId);
        QUEUE_CONSUME_AGGREGATOR.onError(errorTraceId);
    }

    public static void onPullStart(String clientId, String group, MessageQueue mq) {

        CLIENT_ID_PULL_AGGREGATOR.onStart(clientId, group);
        TOPIC_PULL_AGGREGATOR.onStart(clientId, group, mq.getTopic());
        QUEUE_PULL_AGGREGATOR.onStart(clientId, group, RocketMqUtils.constructQueueFromMq(mq));

    }
    
    /**
     * Returns a map with the keys clientIdRecord, topicRecord and queueRecord. An aggregator that
     * is disabled puts an empty map under its key. The async finally and error hooks read these
     * keys back from context.get("records").
     */
    public static Map<String, Object> onPullStartAsync(String clientId, String group, MessageQueue mq) {

        Map<String, Object> clientIdRecord = CLIENT_ID_PULL_AGGREGATOR.onStartAsync(clientId, group);
        Map<String, Object> topicRecord = TOPIC_PULL_AGGREGATOR.onStartAsync(clientId, group, mq.getTopic());
        Map<String, Object> queueRecord = QUEUE_PULL_AGGREGATOR.onStartAsync(clientId, group, RocketMqUtils.constructQueueFromMq(mq));

        Map<String, Object> res = new HashMap<String, Object>();
        res.put("clientIdRecord", clientIdRecord);
        res.put("topicRecord", topicRecord);
        res.put("queueRecord", queueRecord);
        
        return res;
    }

    /**
     * When isFoundFailed is true, the pulled count and bytes are skipped, but onFinally still runs
     * on all three pull aggregators.
     */
    public static void onPullFinally(int msgCount, int msgBytes, boolean isFoundFailed) {

        if (!isFoundFailed) {

            CLIENT_ID_PULL_AGGREGATOR.incrementPulledMsgCount(msgCount);
            CLIENT_ID_PULL_AGGREGATOR.incrementPulledMsgBytes(msgBytes);

            TOPIC_PULL_AGGREGATOR.incrementPulledMsgCount(msgCount);
            TOPIC_PULL_AGGREGATOR.incrementPulledMsgBytes(msgBytes);

            QUEUE_PULL_AGGREGATOR.incrementPulledMsgCount(msgCount);
            QUEUE_PULL_AGGREGATOR.incrementPulledMsgBytes(msgBytes);
        }

        CLIENT_ID_PULL_AGGREGATOR.onFinally();
        TOPIC_PULL_AGGREGATOR.onFinally();
        QUEUE_PULL_AGGREGATOR.onFinally();
    }
    
    /**
     * context must hold the map returned by onPullStartAsync under "records". If it is absent, the
     * records lookup throws NullPointerException.
     */
    public static void onPullFinallyAsync(Map<String, Object> context, int msgCount, int msgBytes, boolean isFoundFailed) {

        Map<String, Object> records = (Map<String, Object>)context.get("records");
        
        Map<String, Object> clientIdRecord = (Map<String, Object>)records.get("clientIdRecord");
        Map<String, Object> topicRecord = (Map<String, Object>)records.get("topicRecord");
        Map<String, Object> queueRecord = (Map<String, Object>)records.get("queueRecord");
        
        SpanEvent spanEvent = (SpanEvent)context.get("spanEvent");
        String nameserver = (String)context.get("nameServer");
        
        // A span event or name server is copied into each record only when present. This happens
        // before the counters and onFinallyAsync run, so those calls can see it.
        if (spanEvent != null) {
            clientIdRecord.put("spanEvent", spanEvent);
            topicRecord.put("spanEvent", spanEvent);
            queueRecord.put("spanEvent", spanEvent);
        }
        
        if (nameserver != null) {
            clientIdRecord.put("nameServer", nameserver);
            topicRecord.put("nameServer", nameserver);
            queueRecord.put("nameServer", nameserver);
        } 
                
        // Counts go only into the records passed in. A record from a disabled aggregator is an
        // empty map that is still handed to the increment calls.
        if (!isFoundFailed) {

            CLIENT_ID_PULL_AGGREGATOR.incrementPulledMsgCountAsync(clientIdRecord, msgCount);
            CLIENT_ID_PULL_AGGREGATOR.incrementPulledMsgBytesAsync(clientIdRecord, msgBytes);

            TOPIC_PULL_AGGREGATOR.incrementPulledMsgCountAsync(topicRecord, msgCount);
            TOPIC_PULL_AGGREGATOR.incrementPulledMsgBytesAsync(topicRecord, msgBytes);

            QUEUE_PULL_AGGREGATOR.incrementPulledMsgCountAsync(queueRecord, msgCount);
            QUEUE_PULL_AGGREGATOR.incrementPulledMsgBytesAsync(queueRecord, msgBytes);
        }

        CLIENT_ID_PULL_AGGREGATOR.onFinallyAsync(clientIdRecord);
        TOPIC_PULL_AGGREGATOR.onFinallyAsync(topicRecord);
        QUEUE_PULL_AGGREGATOR.onFinallyAsync(queueRecord);
    }

    /**
     * The errorTraceId goes to the three pull aggregators, using the state each one kept from
     * onPullStart.
     */
    public static void onPullError(String errorTraceId) {

        CLIENT_ID_PULL_AGGREGATOR.onError(errorTraceId);
        TOPIC_PULL_AGGREGATOR.onError(errorTraceId);
        QUEUE_PULL_AGGREGATOR.onError(errorTraceId);
    }
    
    /**
     * Unlike onPullFinallyAsync, no spanEvent or nameServer is copied into the records here.
     */
    public static void onPullErrorAsync(Map<String, Object> context, String errorTraceId) {

        Map<String, Object> records = (Map<String, Object>)context.get("records");
        
        Map<String, Object> clientIdRecord = (Map<String, Object>)records.get("clientIdRecord");
        Map<String, Object> topicRecord = (Map<String, Object>)records.get("topicRecord");
        Map<String, Object> queueRecord = (Map<String, Object>)records.get("queueRecord");

        CLIENT_ID_PULL_AGGREGATOR.onErrorAsync(clientIdRecord, errorTraceId);
        TOPIC_PULL_AGGREGATOR.onErrorAsync(topicRecord, errorTraceId);
        QUEUE_PULL_AGGREGATOR.onErrorAsync(queueRecord, errorTraceId);
    }


    /**
     * Any Throwable is passed on as is to the shared exception aggregator, whatever hook it came
     * from.
     */
    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        //do nothing
    }

    @Override
    public String getCollectorName() {
        // This name identifies the collector, while each aggregator reports under its own getName
        // value.
        return "RocketMqConsumer";
    }
}
