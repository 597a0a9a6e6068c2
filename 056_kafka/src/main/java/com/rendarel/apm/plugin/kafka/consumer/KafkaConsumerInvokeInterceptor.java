package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaSampleFilter;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.listener.adapter.HandlerAdapter;
import org.springframework.messaging.Message;

public class KafkaConsumerInvokeInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object o, Object[] arguments, String className, String methodName) {
        if (KafkaConsumerCollector.INSTANCE.isEnable()) {
            // Defaults to className.methodName. For the Spring listener adapter it becomes the
            // handler method matched to the payload, but only when the third argument is a
            // Message.
            String source = className + "." + methodName;
            if ("org/springframework/kafka/listener/adapter/MessagingMessageListenerAdapter"
                    .equals(className)) {
                if (o instanceof AttributeAccess) {
                    Object[] fileds = ((AttributeAccess)o).getLopsFileds();
                    if (fileds.length > 0) {
                        if (fileds[0] instanceof HandlerAdapter) {
                            HandlerAdapter handlerAdapter = (HandlerAdapter)fileds[0];
                            if (arguments.length > 2 && arguments[2] instanceof Message) {
                                Message message = (Message)arguments[2];
                                source = handlerAdapter.getMethodAsString(message.getPayload());
                                message.getHeaders();
                            }
                        }
                    }
                }
            }
            KafkaConsumerCollector.onStart(source);

            // Trace ids are read from the records before the span starts. They are tagged only if
            // non-blank and a span was actually started.
            String traceIds = getTraceIds(arguments);
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName,
                    null, null, null);
            startTraceRequest.setKind("KafkaConsumer");
            startTraceRequest.setSource(source);
            startTraceRequest.setRealSource(source);
            startTraceRequest.setSampleFilter(new KafkaSampleFilter());
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
            if (!StringUtils.isBlank(traceIds) && spanEvent != null) {
                spanEvent.addTag("traceIds", traceIds);
            }
        }
        return null;
    }

    @Override
    public void onError(Object o, Object[] arguments, Throwable t, String className,
            String methodName) {
        if (KafkaConsumerCollector.INSTANCE.isEnable()) {
            KafkaConsumerCollector.onError();
            KafkaConsumerCollector.onError(t);
            TraceCollector.onError(t);
        }
    }

    @Override
    public void onFinally(Object o, Object[] arguments, Object returnObject, String className,
            String methodName) {
        if (KafkaConsumerCollector.INSTANCE.isEnable()) {
            KafkaConsumerCollector.onFinally();
            // The trace is always closed with 200 here; failures are reported separately through
            // onError.
            TraceCollector.onFinally(200);
        }

        KafkaConsumerCollector.clearErrorContext();
    }

    /**
     * Only the first argument holding records is read, and the result is null when none does. An
     * empty list is passed over because its first element cannot be checked.
     */
    private String getTraceIds(Object[] parameters) {
        StringBuilder result = new StringBuilder();
        int limitCount = 50;
        for (Object arg : parameters) {
            if (arg instanceof ConsumerRecord) {
                resolveConsumerRecord(arg, result);
                return result.toString();
            } else if (arg instanceof ConsumerRecords) {
                resolveConsumerRecords(arg, result, limitCount);
                return result.toString();
            } else if (arg instanceof List && ((List)arg).size() > 0
                    && ((List)arg).get(0) instanceof ConsumerRecord) {
                resolveConsumerRecordList(arg, result, limitCount);
                return result.toString();
            }
        }
        return null;
    }

    /**
     * The format is gtraceId|traceId|spanId, or just gtraceId when the record has no trace id. A
     * single record gets no ";" separator.
     */
    private void resolveConsumerRecord(Object arg, StringBuilder result) {
        ConsumerRecord cr = (ConsumerRecord)arg;
        String traceId = getValue(cr, Headers.TRACE_ID.getValue());
        String spanId = getValue(cr, Headers.SPAN_ID.getValue());
        String gtraceId = getValue(cr, Headers.GTRACE_ID.getValue());
        result.append(gtraceId);
        if (!StringUtils.isBlank(traceId)) {
            result.append("|").append(traceId).append("|").append(spanId);
        }
    }

    private void resolveConsumerRecordList(Object arg, StringBuilder result, int limitCount) {
        List consumerRecords = (List)arg;
        for (int i = 0; i < consumerRecords.size(); i++) {
            // The check runs before index i is read, so indices 0 to 50 are written. A 60-record
            // list gives 51 entries then "...(60)", and a 51-record list gets no suffix.
            if (i > limitCount) {
                result.append("...(" + consumerRecords.size() + ")");
                break;
            }
            Object obj = consumerRecords.get(i);
            if (obj instanceof ConsumerRecord) {
                ConsumerRecord crecord = (ConsumerRecord)obj;
                String traceId = getValue(crecord, Headers.TRACE_ID.getValue());
                String spanId = getValue(crecord, Headers.SPAN_ID.getValue());
                String gtraceId = getValue(crecord, Headers.GTRACE_ID.getValue());
                result.append(gtraceId);
                if (!StringUtils.isBlank(traceId)) {
                    result.append("|").append(traceId).append("|").append(spanId);
                }
                // The ";" follows only entries that have a gtrace id, so an entry without one runs
                // into the next.
                if (!StringUtils.isBlank(gtraceId)) {
                    result.append(";");
                }
            }
        }
    }

    private void resolveConsumerRecords(Object arg, StringBuilder result, int limitCount) {
        ConsumerRecords consumerRecords = (ConsumerRecords)arg;
        Iterator it = consumerRecords.iterator();
        int count = 0;
        while (it.hasNext()) {
            // The count is bumped before the check, so at most 50 records are written: 60 records
            // give 50 entries then "...(60)".
            if (++count > limitCount) {
                result.append("...(" + consumerRecords.count() + ")");
                break;
            }
            ConsumerRecord cr = (ConsumerRecord)it.next();
            String traceId = getValue(cr, Headers.TRACE_ID.getValue());
            String spanId = getValue(cr, Headers.SPAN_ID.getValue());
            String gtraceId = getValue(cr, Headers.GTRACE_ID.getValue());
            result.append(gtraceId);
            if (!StringUtils.isBlank(traceId)) {
                result.append("|").append(traceId).append("|").append(spanId);
            }
            if (!StringUtils.isBlank(gtraceId)) {
                result.append(";");
            }
        }
    }

    /**
     * The last header with the key wins. A missing header or any read failure yields "", never
     * null.
     */
    private String getValue(ConsumerRecord cr, String key) {
        try {
            org.apache.kafka.common.header.Headers headers = cr.headers();
            Header header = headers.lastHeader(key);
            if (header == null) {
                return "";
            }
            return new String(header.value(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
