/*
 * Opens and closes a consumer trace around a message handler call, both for Spring's listener
 * adapter and for classes matched by CustomizationConsumerListener. onStart picks a source name
 * and trace headers, starts the consumer collector and a TraceCollector span, and tags the span
 * with trace ids gathered from any ConsumerRecord arguments. onError and onFinally report to the
 * same two collectors. All of this is skipped while the collector is disabled, except for clearing
 * the error context.
 */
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

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.listener.adapter.HandlerAdapter;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class KafkaConsumerInvokeInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
      // Nothing starts while the collector is disabled; onError and onFinally check the same flag.
      if (KafkaConsumerCollector.INSTANCE.isEnable()) {
        // For the Spring adapter className arrives in slash form, so the default source reads like
        // "org/springframework/kafka/listener/adapter/MessagingMessageListenerAdapter.invokeHandler".
        String source = className +  "." + methodName;
        String traceId = null;
        String gTraceId = null;
        String nextSpanId = null;
        String policyId = null;
        String domainId = null;
        String domainType = null;

        // Trace context is read only on this path. It needs a HandlerAdapter as the first exposed
        // field and a Message as the third argument. The source then becomes the handler method's
        // description for that payload, and the ids come from the message headers.
        if( "org/springframework/kafka/listener/adapter/MessagingMessageListenerAdapter".equals(className) && object instanceof AttributeAccess) {
          Object[] fileds = ((AttributeAccess)object).getLopsFileds();
          if(fileds.length > 0 && fileds[0] instanceof HandlerAdapter) {
            HandlerAdapter handlerAdapter = (HandlerAdapter) fileds[0];
            if(args.length > 2 && args[2] instanceof Message) {
              Message message = (Message)args[2];
              source = handlerAdapter.getMethodAsString(message.getPayload());

              MessageHeaders headers = message.getHeaders();

              // A null or empty header map leaves all six values null, so the request is built
              // without incoming ids.
              if (null != headers && !headers.isEmpty()) {
                traceId = getHeaderValue(headers, Headers.TRACE_ID.getValue());
                gTraceId = getHeaderValue(headers, Headers.GTRACE_ID.getValue());
                nextSpanId = getHeaderValue(headers, Headers.SPAN_ID.getValue());
                policyId = getHeaderValue(headers, Headers.POLICY_ID.getValue());
                domainId = getHeaderValue(headers, Headers.DOMAIN_ID.getValue());
                domainType = getHeaderValue(headers, Headers.DOMAIN_TYPE.getValue());
              }
            }
          } 
        }

        KafkaConsumerCollector.onStart(source);
        // Computed before the span starts, but attached only when the span exists and the string
        // is not blank.
        String traceIds = getTraceIds(args);
        StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, nextSpanId, gTraceId);
        startTraceRequest.setKind("KafkaConsumer");
        startTraceRequest.setSource(source);
        startTraceRequest.setRealSource(source);
        startTraceRequest.setPolicyId(policyId);
        startTraceRequest.setDomainId(domainId);
        startTraceRequest.setDomainType(domainType);
        startTraceRequest.setSampleFilter(new KafkaSampleFilter());
        SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
       
        if (!StringUtils.isBlank(traceIds) && spanEvent != null) {
            spanEvent.addTag("traceIds", traceIds);
        }
      }
      return null;
      
    }

    // Absent trace headers yield null instead of failing the whole start
    private String getHeaderValue(MessageHeaders headers, String key) {
        Object value = headers.get(key);
        if (value == null) {
            return null;
        }
        return new String((byte[]) value, Charset.forName("UTF-8"));
    }

    
    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
      if( KafkaConsumerCollector.INSTANCE.isEnable()) {
        KafkaConsumerCollector.onError();
        KafkaConsumerCollector.onError(e);
        TraceCollector.onError(e);
      }

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
      if( KafkaConsumerCollector.INSTANCE.isEnable()) {
        KafkaConsumerCollector.onFinally();
        // The span is closed with 200 on every enabled path, including after onError.
        TraceCollector.onFinally(200);
      }
      // This runs even when the collector is disabled.
      KafkaConsumerCollector.clearErrorContext();
    }


    /**
     * Builds the traceIds tag from the first argument that is a ConsumerRecord, a ConsumerRecords
     * batch, or a non-empty List whose first element is a ConsumerRecord. Arguments after that
     * match are not examined. Returns null when no argument qualifies.
     */
    private String getTraceIds(Object[] args) {
        StringBuilder result = new StringBuilder();
        int limitCount = 50;
        for (Object arg : args) {
            if (arg instanceof ConsumerRecord) {
                resolveConsumerRecord(arg, result);
                return result.toString();
            } else if (arg instanceof ConsumerRecords) {
                resolveConsumerRecords(arg, result, limitCount);
                return result.toString();
            } else if (arg instanceof List && ((List) arg).size() > 0 && ((List) arg).get(0) instanceof ConsumerRecord) {
                resolveConsumerRecordList(arg, result, limitCount);
                return result.toString();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void resolveConsumerRecord(Object arg, StringBuilder result) {
        ConsumerRecord cr = (ConsumerRecord) arg;

        String traceId = getValue(cr, Headers.TRACE_ID.getValue());
        String spanId = getValue(cr, Headers.SPAN_ID.getValue());
        String gtraceId = getValue(cr, Headers.GTRACE_ID.getValue());

        result.append(gtraceId);
        if (!StringUtils.isBlank(traceId)) {
            result.append("|").append(traceId).append("|").append(spanId);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void resolveConsumerRecordList(Object arg, StringBuilder result, int limitCount) {
        List consumerRecords = (List) arg;
        for (int i = 0; i < consumerRecords.size(); i++) {
            // Once the index passes limitCount, the list's total size is appended as "...(n)" and
            // the remaining records are skipped.
            if (i > limitCount) {
                result.append("...(" + consumerRecords.size() + ")");
                break;
            }

            Object obj = consumerRecords.get(i);
            if (obj instanceof ConsumerRecord) {
                ConsumerRecord crecord = (ConsumerRecord) obj;

                String traceId = getValue(crecord, Headers.TRACE_ID.getValue());
                String spanId = getValue(crecord, Headers.SPAN_ID.getValue());
                String gtraceId = getValue(crecord, Headers.GTRACE_ID.getValue());

                result.append(gtraceId);
                if (!StringUtils.isBlank(traceId)) {
                    result.append("|").append(traceId).append("|").append(spanId);
                }
                // ';' ends an entry only when the entry has a global trace id. For example,
                // records g1|t1|s1 and g2 give "g1|t1|s1;g2;".
                if (!StringUtils.isBlank(gtraceId)) {
                    result.append(";");
                }

            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void resolveConsumerRecords(Object arg, StringBuilder result, int limitCount) {
        ConsumerRecords consumerRecords = (ConsumerRecords) arg;

        Iterator it = consumerRecords.iterator();
        int count = 0;
        while (it.hasNext()) {
            // count is incremented before the check, so with a limit of 50 and 60 records, 50
            // entries are written and then "...(60)", taken from the batch's count().
            if (++count > limitCount) {
                result.append("...(" + consumerRecords.count() + ")");
                break;
            }
            ConsumerRecord cr = (ConsumerRecord) it.next();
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
     * Reads the last header with the given key as UTF-8. A missing header, or any exception while
     * reading it, yields "" rather than null, so callers can append the result directly without
     * writing "null".
     */
    private String getValue(ConsumerRecord cr, String key) {
        try {
            org.apache.kafka.common.header.Headers headers = cr.headers();            
            Header header = headers.lastHeader(key);
            if (null == header) {
                return "";
            }
            return new String(header.value(), "UTF-8");                    
        } catch (Exception e) {
            return "";
        } 
    }


}
