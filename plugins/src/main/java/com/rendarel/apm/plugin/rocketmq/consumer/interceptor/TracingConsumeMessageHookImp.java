/*
 * Traces push-consumer batches through RocketMQ's consume hook. consumeMessageBefore starts a span
 * that continues the producer trace of the batch's first message, tags it with queue and batch
 * details and notifies the consumer collector. consumeMessageAfter merges the context's outcome
 * with any exception left in CONSUME_EXCEPTION_LOCAL, reports metrics, closes the span with 200 or
 * 500 and clears the thread-locals. Both methods skip null or empty batches the same way, keeping
 * start and finish paired, and rely on running on one thread because state lives in thread-locals
 * and TraceCollector's current span.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.RocketMqSampleFilter;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

public class TracingConsumeMessageHookImp implements ConsumeMessageHook {

    /**
     * One shared instance; it holds no mutable fields, so per-batch state lives only in
     * thread-locals.
     */
    public static final TracingConsumeMessageHookImp HOOK = new TracingConsumeMessageHookImp();
    private static final String HOOK_NAME = "LubanConsumeMessageTraceHook";
    /**
     * Slash-separated internal class name used as the span's class.
     */
    private static final String CONSUMER_CLASS_NAME = "org/apache/rocketmq/client/consumer/listener/MessageListenerConcurrently";
    private static final String CONSUMER_METHOD_NAME = "consumeMessage";

    @Override
    public String hookName() {
        return HOOK_NAME;
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        try {
            // Missing or empty batches start nothing; consumeMessageAfter repeats this exact check
            // so it never closes a span that wasn't opened.
            if(context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
                return;
            }
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                // Marks the thread as inside a consume call until consumeMessageAfter removes it.
                RocketMqContext.IS_IN_CONSUME_LOCAL.set(Boolean.TRUE);
                // The implementation is fetched from the context's woven attribute map under
                // "consumerImp"; slots 0 and 2 of its woven fields are cast to the push consumer
                // and its listener.
                DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) TransformAccessUtils.getFromLopsAttributeMap(context, "consumerImp");
                Object[] attributes = ((AttributeAccess) consumerImp).getLopsFileds();
                DefaultMQPushConsumer consumer = (DefaultMQPushConsumer) attributes[0];
                MessageListener listener = (MessageListener) attributes[2];
                // The span is always named after MessageListenerConcurrently#consumeMessage. The
                // source instead uses the real listener class, for example
                // "com.acme.OrderListener#consumeMessage".
                // The consume continues the trace of the send (of the batch's first message).
                StartTraceRequest startTraceRequest = new StartTraceRequest(CONSUMER_CLASS_NAME, CONSUMER_METHOD_NAME,
                        RocketMqUtils.getMsgTraceId(context.getMsgList().get(0)), null, null);
                String url = listener.getClass().getName() + "#" + CONSUMER_METHOD_NAME;
                startTraceRequest.setRealSource(url);
                startTraceRequest.setSource(url);
                startTraceRequest.setKind("RocketMqConsumer");
                // Whether the trace is sampled is left to RocketMqSampleFilter.
                startTraceRequest.setSampleFilter(new RocketMqSampleFilter());
                SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
                String clientId = RocketMqUtils.getClientId(consumerImp);
                String group = consumer.getConsumerGroup();
                MessageQueue mq = context.getMq();
                // Metrics start even when no span was created, keyed by the same listener-based
                // url as the span.
                RocketMqConsumerCollector.onPushConsumeStart(url, clientId, group, mq);
                // Runs after the span is open; a failure here is only logged, and the span still
                // closes in consumeMessageAfter.
                setSpanTag(spanEvent, context);
            }
        } catch (Exception consumeMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "",
                    consumeMessageException);
        }
    }

    /**
     * Adds queue identity and batch-wide aggregates computed by RocketMqUtils over every message;
     * does nothing without a span.
     */
    private static void setSpanTag (SpanEvent spanEvent, ConsumeMessageContext context) {
        if(spanEvent != null) {
            MessageQueue mq = context.getMq();
            String topic = mq.getTopic();
            String brokerName = mq.getBrokerName();
            int queueId = mq.getQueueId();
            List<MessageExt> msgList = context.getMsgList();
            spanEvent.addTag("topic", topic);
            spanEvent.addTag("brokerName", brokerName);
            spanEvent.addTag("brokerAddr", RocketMqUtils.getBrokerAddresses(msgList));
            spanEvent.addTag("queueId", String.valueOf(queueId));
            spanEvent.addTag("queueOffset", RocketMqUtils.getQueueOffsets(msgList));
            spanEvent.addTag("tags", RocketMqUtils.getTags(msgList));
            spanEvent.addTag("messageId", RocketMqUtils.getMsgIds(msgList));
            spanEvent.addTag("msgCount",String.valueOf(RocketMqUtils.getMsgCount(msgList)));
            spanEvent.addTag("msgBytes", String.valueOf(RocketMqUtils.getMsgBytes(msgList)));
            String deliverTimeDiffs = RocketMqUtils.getDeliverTimeDiffs(msgList);
            // The delivery-time tag is added only when the helper yields a value.
            if(deliverTimeDiffs != null) {
                spanEvent.addTag("storeTimestamp - startDeliverTime", deliverTimeDiffs);
            }
            // Producer trace ids of the whole batch are tagged separately from the first message's
            // id that the trace continues.
            String produceTraceId = RocketMqUtils.getMsgsTraceId((List) msgList);
            if(produceTraceId != null) {
                spanEvent.addTag("produce-traceid", produceTraceId);
            }
        }
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        try {
            if(context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
                return;
            }
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                String status = context.getStatus();
                boolean isSuccess = context.isSuccess();
                List<MessageExt> msgList = context.getMsgList();
                int msgCount = RocketMqUtils.getMsgCount(msgList);
                int msgBytes = RocketMqUtils.getMsgBytes(msgList);
                int reconsumeTimes = RocketMqUtils.getReconsumeTimes(msgList);

                // An exception stored in CONSUME_EXCEPTION_LOCAL overrides the context: e.g. a
                // batch the context reports as successful but whose listener threw is recorded as
                // failed.
                Throwable e = RocketMqContext.CONSUME_EXCEPTION_LOCAL.get();
                if(e != null) {
                    RocketMqConsumerCollector.onException(e);
                    TraceCollector.onError(e);
                    isSuccess = false;
                }

                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if(spanEvent != null) {
                    spanEvent.addTag("reconsumeTimes", String.valueOf(reconsumeTimes));
                    spanEvent.addTag("status", status);
                    spanEvent.addTag("isSuccess", String.valueOf(isSuccess));
                }
                if(isSuccess == false) {
                    // The error report carries the span's trace id, or null when no span exists.
                    String errorTraceId = spanEvent == null ? null : spanEvent.getTraceId();
                    RocketMqConsumerCollector.onPushConsumeError(errorTraceId);
                    //手动将span标记为错误
                    if(spanEvent != null) {
                        spanEvent.setSpanError(true);
                    }
                }

                // The negated success flag is passed as the failure flag.
                RocketMqConsumerCollector.onPushConsumeFinally(msgCount, msgBytes, reconsumeTimes, !isSuccess);
                // The span is closed with status 200 on success and 500 otherwise.
                TraceCollector.onFinally(isSuccess ? 200 : 500);
                // Cleared so the next batch on a pooled consume thread starts with no consume mark
                // or stale exception.
                RocketMqContext.IS_IN_CONSUME_LOCAL.remove();
                RocketMqContext.CONSUME_EXCEPTION_LOCAL.remove();
            }
        } catch (Exception consumeMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "",
                    consumeMessageException);
        }
    }
}
