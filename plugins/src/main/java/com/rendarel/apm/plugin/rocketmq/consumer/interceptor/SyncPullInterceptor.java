/*
 * Intercepts a synchronous pull on a RocketMQ lite or classic pull consumer and turns it into
 * metrics and a trace span. onStart reads the client id, group and nameserver from the consumer
 * implementation, puts the nameserver in a thread-local, opens a span tagged with the pulled queue
 * and tells the consumer collector a pull began. onError reports the exception and sets a
 * per-thread error flag. onFinally reads the PullResult, reports message count, bytes and failure,
 * closes the span and clears both thread-locals, so all three calls must run on the same thread.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.impl.consumer.DefaultLitePullConsumerImpl;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

public class SyncPullInterceptor implements Interceptor {

    /**
     * Instance field shared by every thread; the ThreadLocal keeps concurrent pulls apart so one
     * pull's exception can't mark another as failed.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className,
            String methodName) {
        try {
            // onError and onFinally check the same switch, so with collection off no span or
            // thread-local is created or cleared.
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {


                // These defaults stay "unknown" when the target is neither pull consumer
                // implementation.
                String clientId = "unknown";
                String group = "unknown";
                String nameserver = "unknown";
                if (object instanceof DefaultLitePullConsumerImpl) {
                    DefaultLitePullConsumerImpl consumerImpl = (DefaultLitePullConsumerImpl) object;
                    // Slot 0 of the implementation's woven fields array is cast to the public lite
                    // consumer, which supplies group and nameserver; a failed cast is caught below
                    // and nothing is started.
                    DefaultLitePullConsumer consumer = (DefaultLitePullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];
                    clientId = RocketMqUtils.getClientId(consumerImpl);
                    group = consumer.getConsumerGroup();
                    nameserver = consumer.getNamesrvAddr();
                } else if (object instanceof DefaultMQPullConsumerImpl) {
                    DefaultMQPullConsumerImpl consumerImpl = (DefaultMQPullConsumerImpl) object;
                    DefaultMQPullConsumer consumer = (DefaultMQPullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];
                    clientId = RocketMqUtils.getClientId(consumerImpl);
                    group = consumer.getConsumerGroup();
                    nameserver = consumer.getNamesrvAddr();
                }

                // Set before the span opens and removed in onFinally.
                RocketMqContext.NAMESERVER_LOCAL.set(nameserver);
                // The intercepted method's first argument is taken as the queue being pulled.
                MessageQueue mq = (MessageQueue) args[0];
                SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "RocketMqConsumer");
                // TraceCollector may return no span; tagging is skipped then, but the collector
                // still records the pull start.
                if(spanEvent != null) {
                    spanEvent.addTag("topic", mq.getTopic());
                    spanEvent.addTag("brokerName", mq.getBrokerName());
                    spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));
                }
                RocketMqConsumerCollector.onPullStart(clientId, group, mq);
            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "",
                    rocketMqPullException);
        }
        return new Object[0];
    }


    @Override
    public void onError(Object object, Object[] args, Throwable e,
            String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                RocketMqConsumerCollector.onException(e);
                RocketMqConsumerCollector.onPullError(TraceCollector.getTraceId());
                TraceCollector.onError(e);
                // Read and cleared by onFinally, where it marks the pull as failed even though no
                // result exists.
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "",
                    rocketMqPullException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result,
            String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                boolean isFoundFailed = false;
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isFoundFailed = true;
                }
                // The result is null when the pull threw; counts then stay 0 and only the error
                // flag decides failure.
                PullResult pullResult = (PullResult) result;
                int msgCount = 0;
                int msgBytes = 0;
                if (pullResult != null) {
                    PullStatus pullStatus = pullResult.getPullStatus();
                    // Any status other than FOUND counts as failed, e.g. a pull returning
                    // NO_NEW_MSG is reported failed even without an exception.
                    if (!PullStatus.FOUND.equals(pullStatus)) {
                        isFoundFailed = true;
                    }
                    List<MessageExt> msgList = pullResult.getMsgFoundList();
                    msgCount = RocketMqUtils.getMsgCount(msgList);
                    msgBytes = RocketMqUtils.getMsgBytes(msgList);
                    SpanEvent spanEvent = TraceCollector.getSpanEvent();
                    if(spanEvent != null) {
                        spanEvent.addTag("status", pullStatus.name());
                        spanEvent.addTag("msgCount", String.valueOf(msgCount));
                        spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
                    }

                }
                // Runs with or without a result, closing the pull opened in onStart.
                RocketMqConsumerCollector.onPullFinally(msgCount, msgBytes, isFoundFailed);
                TraceCollector.onFinally();
                // Clearing the thread-locals keeps a pooled thread from carrying the error flag or
                // nameserver into its next pull.
                hasErrorLocal.remove();
                RocketMqContext.NAMESERVER_LOCAL.remove();
            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "",
                    rocketMqPullException);
        }
    }

}
