/*
 * Instruments a transactional send on DefaultMQProducerImpl. onStart opens a trace span, reports
 * the transaction start for the client id and producer group, and tags the span with the message's
 * transaction id. onError reports the throwable to the collector and the trace and sets a
 * per-thread failure flag. onFinally decides failure from that flag, the send status and the local
 * transaction state, then tags the span, reports the outcome, closes the span and clears the flag.
 * Each hook logs its own exceptions at SEVERE instead of throwing them.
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
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;

public class SendMsgInTransactionInterceptor implements Interceptor {

    /**
     * Set by onError, then read and removed by onFinally on the same thread.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {

                // The producer impl is the intercepted object, and element 0 of getLopsFileds is
                // taken as its DefaultMQProducer.
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) object;
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp)
                        .getLopsFileds()[0];

                String clientId = RocketMqUtils.getClientId(producerImp);
                String group = producer.getProducerGroup();

                Message msg = (Message) args[0];
                // The transaction id is read before the span is opened and is used only as a tag.
                String transactionId = msg.getTransactionId();
                SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                        "RocketMqProducer");

                // This is reported whether or not a span was opened.
                RocketMqProducerCollector.onTransactionStart(clientId, group);

                if (spanEvent != null) {
                    spanEvent.addTag("transactionId", transactionId);
                }
            }
        } catch (Exception transactionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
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
        } catch (Exception transactionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className,
                          String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isTransactionFailed = false;
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isTransactionFailed = true;
                }

                TransactionSendResult transactionResult = (TransactionSendResult) result;
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if (result != null) {
                    SendStatus sendStatus = transactionResult.getSendStatus();
                    LocalTransactionState localTransactionState = transactionResult
                            .getLocalTransactionState();
                    // Either check alone marks failure, so a SEND_OK result whose local state is
                    // ROLLBACK_MESSAGE still counts as a failed transaction.
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isTransactionFailed = true;
                    }
                    if (!LocalTransactionState.COMMIT_MESSAGE.equals(localTransactionState)) {
                        isTransactionFailed = true;
                    }
                    if (spanEvent != null) {
                        // Tags are added only when a result came back and a span is current.
                        spanEvent.addTag("sendResult", sendStatus.name());
                        spanEvent.addTag("localTransactionState",
                                localTransactionState.name());
                    }
                }
                if (isTransactionFailed) {
                    RocketMqProducerCollector.onTransactionError(TraceCollector.getTraceId());
                }
                // Unlike the plain send, the finish is reported without a message count or size.
                RocketMqProducerCollector.onTransactionFinally();
                TraceCollector.onFinally();
                // Removing the flag keeps an error from this call out of the next one on a pooled
                // thread.
                hasErrorLocal.remove();
            }
        } catch (Exception transactionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
        }
    }
}
