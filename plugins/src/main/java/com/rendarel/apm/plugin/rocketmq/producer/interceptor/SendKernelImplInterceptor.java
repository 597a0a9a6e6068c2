/*
 * Instruments a send on DefaultMQProducerImpl for tracing and metrics. onStart opens a trace span,
 * reports the publish start for the client id, group and queue, tags the span and stores the name
 * server address in a thread-local. onError reports the throwable and sets a per-thread failure
 * flag. onFinally merges that flag with the returned send status, reports the outcome, closes the
 * span and clears both thread-locals. onStart and onFinally must therefore run on the same thread,
 * and each hook logs its own exceptions at SEVERE rather than throwing them.
 */
package com.rendarel.apm.plugin.rocketmq.producer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;

public class SendKernelImplInterceptor implements Interceptor {

    /**
     * Set by onError, then read and removed by onFinally. It is thread-local so concurrent sends
     * through one shared interceptor keep separate outcomes.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) object;
                // Element 0 of getLopsFileds is taken as the owning DefaultMQProducer. A failed
                // cast goes to the catch and skips recording for this call.
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp)
                        .getLopsFileds()[0];

                String clientId = RocketMqUtils.getClientId(producerImp);
                String group = producer.getProducerGroup();

                // Argument positions follow the intercepted method: args[0] is the message and
                // args[1] is the chosen queue.
                Message msg = (Message) args[0];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;
                MessageQueue mq = (MessageQueue) args[1];

                SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                        "RocketMqProducer");

                // This is reported even when spanEvent is null, so metrics do not depend on an
                // active trace.
                RocketMqProducerCollector.onPublishStart(clientId, group, mq);

                if (spanEvent != null) {
                    // setMsgTraceId runs only when a span is open, and before the send itself
                    // executes.
                    RocketMqUtils.setMsgTraceId(msg);
                    spanEvent.addTag("topic", mq.getTopic());
                    spanEvent.addTag("brokerName", mq.getBrokerName());
                    spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));
                    spanEvent.addTag("tags", msg.getTags());
                    spanEvent.addTag("msgCount", String.valueOf(msgCount));
                    spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
                }
                String nameServer = producer.getNamesrvAddr();
                RocketMqContext.NAMESERVER_LOCAL.set(nameServer);
            }
        } catch (Exception rocketMqPublishException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);
        }
        return new Object[0];

    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className,
                        String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                RocketMqProducerCollector.onException(e);
                TraceCollector.onError(e);
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception rocketMqPublishException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className,
                          String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isSendFailed = false;
                // An unset flag reads as null, which equals() treats as no error.
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isSendFailed = true;
                }

                Message msg = (Message) args[0];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;

                SendResult sendResult = (SendResult) result;
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if (result != null) {
                    SendStatus sendStatus = sendResult.getSendStatus();
                    // A returned result still counts as failed unless its status is SEND_OK, for
                    // example FLUSH_DISK_TIMEOUT.
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isSendFailed = true;
                    }
                    if (spanEvent != null) {
                        spanEvent.addTag("sendResult", sendStatus.name());
                        spanEvent.addTag("messageId", sendResult.getMsgId());
                        spanEvent.addTag("queueOffset",
                                String.valueOf(sendResult.getQueueOffset()));
                    }
                }
                if (isSendFailed) {
                    RocketMqProducerCollector.onPublishError(TraceCollector.getTraceId());
                }
                // Count and byte size are recomputed from args[0] here because onStart keeps
                // nothing besides the two thread-locals.
                RocketMqProducerCollector.onPublishFinally(msgCount, msgBytes, isSendFailed);
                TraceCollector.onFinally();
                // Clearing both thread-locals stops a pooled thread from carrying this call's
                // error flag or name server into its next send.
                hasErrorLocal.remove();
                RocketMqContext.NAMESERVER_LOCAL.remove();
            }
        } catch (Exception rocketMqPublishException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);

        }
    }

}
