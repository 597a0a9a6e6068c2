package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaProducerCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.kafka.clients.ApiVersions;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;

public class KafkaProducerSendInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] arguments, String className, String methodName) {
        if (KafkaProducerCollector.INSTANCE.isEnable()) {
            // The span opens before the record is read, so it exists even when the first argument
            // is not a ProducerRecord.
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "KafkaProducer");
            String topic = null;
            Integer partition = null;
            if (arguments[0] != null && arguments[0] instanceof ProducerRecord) {
                ProducerRecord pr = (ProducerRecord) arguments[0];
                topic = pr.topic();
                partition = pr.partition();
            }

            if (spanEvent != null) {
                // This id goes into the span-id header for the consumer side; the span's next id
                // is reset right after.
                String spanId = spanEvent.generateNextSpanId();
                spanEvent.setNextSpanId(null);
                String traceId = spanEvent.getTraceId();
                String gTraceId = TraceCollector.getVirtualTraceId();
                String w3CHeader = TraceCollector.getW3CHeader(spanEvent.getOtelSpan());
                if (topic != null) {
                    spanEvent.addTag("topic", topic);
                }
                if(partition != null)
                    spanEvent.addTag("partition", String.valueOf(partition));

                // Any failure inside, such as a null id, only drops propagation and the send goes
                // ahead. Headers added before the failure stay on the record.
                try {
                    // Headers are added only when the recorded API version is at least 2, the
                    // record format that carries headers. getVersion falls back to 1, which skips
                    // them. Keys and UTF-8 encoding must match what the consumer reads back.
                    if (arguments[0] instanceof ProducerRecord && getVersion(object) >= 2) {
                        Headers headers = ((ProducerRecord) arguments[0]).headers();
                        headers.add(com.rendarel.apm.bootstrap.trace.Headers.TRACE_ID.getValue(),
                                traceId.getBytes("UTF-8"));
                        headers.add(com.rendarel.apm.bootstrap.trace.Headers.SPAN_ID.getValue(),
                                spanId.getBytes("UTF-8"));
                        headers.add(com.rendarel.apm.bootstrap.trace.Headers.GTRACE_ID.getValue(),
                                gTraceId.getBytes("UTF-8"));
                        if (w3CHeader != null) {
                            headers.add(com.rendarel.apm.bootstrap.trace.Headers.OTEL_HEADER.getValue(),
                                    w3CHeader.getBytes("UTF-8"));
                        }
                        // This uses the same gtraceId|traceId|spanId order the consumer builds
                        // from these headers.
                        spanEvent.addTag("nextTrace", gTraceId + "|" + traceId + "|" + spanId);
                    }
                } catch (Throwable e) {
                }

            }

            // Producer metrics are keyed by topic, so a send without a ProducerRecord records
            // none.
            if (topic != null) {
                KafkaProducerCollector.onStart(topic);
            }
        }
        return null;
    }

    /**
     * Reads the second attribute field, which must be an ApiVersions that also carries a Byte
     * attribute; otherwise the result is 1.
     */
    private byte getVersion(Object object) {
        if (object instanceof AttributeAccess) {
            Object[] fileds = ((AttributeAccess)object).getLopsFileds();
            if (fileds.length > 1 && fileds[1] != null && fileds[1] instanceof ApiVersions
                    && fileds[1] instanceof TransformAccess) {
                Object newVersion = ((TransformAccess)fileds[1]).getLopsAttribute();
                if (newVersion != null && newVersion instanceof Byte) {
                    return (Byte)newVersion;
                }
            }
        }
        return 1;
    }

    @Override
    public void onError(Object o, Object[] arguments, Throwable t, String className,
            String methodName) {
        if (KafkaProducerCollector.INSTANCE.isEnable()) {
            TraceCollector.onError(t);
            String topic = null;
            if (arguments[0] != null && arguments[0] instanceof ProducerRecord) {
                ProducerRecord pr = (ProducerRecord) arguments[0];
                topic = pr.topic();
            }
            if (topic != null) {
                KafkaProducerCollector.onThrowable(topic, t);
            }

        }
    }

    @Override
    public void onFinally(Object o, Object[] arguments, Object returnObject, String className,
            String methodName) {
        if (KafkaProducerCollector.INSTANCE.isEnable()) {
            TraceCollector.onFinally();
            String topic = null;
            if (arguments[0] != null && arguments[0] instanceof ProducerRecord) {
                ProducerRecord pr = (ProducerRecord) arguments[0];
                topic = pr.topic();
            }
            if (topic != null) {
                KafkaProducerCollector.onFinally(topic);
            }

        }

    }
}
