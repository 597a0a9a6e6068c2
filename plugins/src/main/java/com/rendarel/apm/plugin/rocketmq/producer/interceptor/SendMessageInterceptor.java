/*
 * Records the inner broker-level send and counts sends per broker address rather than opening a
 * span of its own. onStart tags whatever span is already current with the broker address and
 * reports the inner send start. onError only sets a per-thread failure flag. onFinally combines
 * that flag with the send status, reports count, bytes and failure, then clears the flag.
 */
package com.rendarel.apm.plugin.rocketmq.producer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;

public class SendMessageInterceptor implements Interceptor {

    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                // This hook reads the producer impl from args[11] rather than from the target
                // object, and reads the broker address from args[0].
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) args[11];
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp)
                        .getLopsFileds()[0];

                String clientId = RocketMqUtils.getClientId(producerImp);
                String group = producer.getProducerGroup();
                // All slashes are stripped, so "/host:10911" becomes "host:10911" for both the
                // span tag and onInnerSendStart.
                String brokerAddr = ((String) args[0]).replace("/", "");
                // This only reads the current span, if there is one; this class never starts or
                // finishes a span.
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if (spanEvent != null) {
                    spanEvent.addTag("brokerAddr", brokerAddr);
                }
                RocketMqProducerCollector.onInnerSendStart(clientId, group, brokerAddr);
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className,
                        String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                // No exception or trace error is recorded here, only the flag that onFinally
                // reads.
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className,
                          String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isSendFailed = false;
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isSendFailed = true;
                }

                // Here the message is args[2], and its body length gives the byte count passed to
                // onInnerSendFinally.
                Message msg = (Message) args[2];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;

                SendResult sendResult = (SendResult) result;
                if (result != null) {
                    SendStatus sendStatus = sendResult.getSendStatus();
                    // Any status other than SEND_OK marks the inner send as failed, even without
                    // an exception.
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isSendFailed = true;
                    }
                }
                if (isSendFailed) {
                    RocketMqProducerCollector.onInnerSendError(TraceCollector.getTraceId());
                }
                RocketMqProducerCollector.onInnerSendFinally(msgCount, msgBytes, isSendFailed);
                // Only the failure flag needs clearing, since this class sets no other
                // thread-local.
                hasErrorLocal.remove();
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }
    }

}
