/*
 * Traces a Kafka producer send and propagates trace context in the record headers. Every callback
 * does nothing unless KafkaProducerCollector is enabled. onStart opens a span, tags the topic and
 * partition, and, if the message format supports headers, writes trace, span, domain and optional
 * global, policy and W3C ids into the ProducerRecord. It then starts per-topic metrics. onError
 * and onFinally report the error and close the span and the metrics, each getting the topic again
 * from args[0]. getVersion reads the format version that VersionInterceptor stored on the
 * producer's ApiVersions.
 */
package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaProducerCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.kafka.clients.ApiVersions;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;

public class KafkaProducerSendInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		if(KafkaProducerCollector.INSTANCE.isEnable()){
			// spanEvent may be null; then no tags or headers are added, but the topic metrics
			// below still start.
			SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "KafkaProducer");
			String topic = null;
			Integer partition = null;
			if(args[0] != null && args[0] instanceof ProducerRecord) {
	            ProducerRecord pr = (ProducerRecord<?, ?>) args[0];
	            topic = pr.topic();
	            // partition() is null when the record names no partition, and then no partition
	            // tag is added.
	            partition = pr.partition();
	        } 
			if(spanEvent != null) {
				// This spanId is the id sent downstream in the SPAN_ID header and in the nextTrace
				// tag.
				String spanId = spanEvent.generateNextSpanId();
			    spanEvent.setNextSpanId(null);
			    String traceId = spanEvent.getTraceId();
			    String gTraceId = TraceCollector.getVirtualTraceId();
			    String w3CHeader = TraceCollector.getW3CHeader(spanEvent.getOtelSpan());
				if(topic != null)  {
					spanEvent.addTag("topic", topic);
				}
				if(partition != null) {
					spanEvent.addTag("partition", String.valueOf(partition));
				}

				
				try {
					// record headers are only available from message format version 2 on
					if(args[0] instanceof ProducerRecord && getVersion(object) >= 2) {
						Headers headers = ((ProducerRecord) args[0]).headers();
						// A null traceId or spanId throws here. The catch below swallows it,
						// keeping any headers already added.
						headers.add(com.rendarel.apm.bootstrap.trace.Headers.TRACE_ID.getValue(), traceId.getBytes("UTF-8"));
						headers.add(com.rendarel.apm.bootstrap.trace.Headers.SPAN_ID.getValue(), spanId.getBytes("UTF-8"));
						// a trace that no entry point gave a global trace id has none
						if (gTraceId != null) {
							headers.add(com.rendarel.apm.bootstrap.trace.Headers.GTRACE_ID.getValue(), gTraceId.getBytes("UTF-8"));
						}
						if(spanEvent.hasSamplingPolicy()) {
				            headers.add(com.rendarel.apm.bootstrap.trace.Headers.POLICY_ID.getValue(), spanEvent.getPolicyId().getBytes("UTF-8"));
				        }
						// Domain id and type are always sent, turned into text with
						// String.valueOf.
						headers.add(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()).getBytes("UTF-8"));
						headers.add(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()).getBytes("UTF-8"));
						if (w3CHeader != null) {
							headers.add(com.rendarel.apm.bootstrap.trace.Headers.OTEL_HEADER.getValue(), w3CHeader.getBytes("UTF-8"));
						}
						// With gTraceId "g1", traceId "t1" and spanId "s1", the tag is "g1|t1|s1".
						// Without a global id it becomes "null|t1|s1".
						spanEvent.addTag("nextTrace", gTraceId + '|' + traceId + '|' + spanId);
					}
				} catch(Throwable e) {
					
				}
			}
			// This pairs with KafkaProducerCollector.onFinally(topic), which gets the same topic
			// from the same record.
			if(topic != null){
				KafkaProducerCollector.onStart(topic);
			}
		}
		return null;
	}

	/**
	 * Needs the producer's second field to be an ApiVersions that also implements TransformAccess
	 * and carries a Byte. Any other case returns 1, which turns off header propagation.
	 */
	private byte getVersion(Object object) {
		if(object instanceof AttributeAccess){
			Object[] fileds = ((AttributeAccess) object).getLopsFileds();
			if(fileds.length > 1 && fileds[1] != null && fileds[1] instanceof ApiVersions && fileds[1] instanceof TransformAccess) {
				Object newVersion = ((TransformAccess)fileds[1]).getLopsAttribute();
				if(newVersion != null && newVersion instanceof Byte) {
					return (byte)newVersion;
				}
			} 
		}
		return 1;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		if(KafkaProducerCollector.INSTANCE.isEnable()){
			TraceCollector.onError(e);
			
			String topic = null;
			if(args[0] != null && args[0] instanceof ProducerRecord) {
	            ProducerRecord pr = (ProducerRecord<?, ?>) args[0];
	            topic = pr.topic();
	        }
			// The error is always reported to the trace, but per-topic only when args[0] is a
			// ProducerRecord.
			if(topic != null) {
				KafkaProducerCollector.onThrowable(topic, e);
			}
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		if(KafkaProducerCollector.INSTANCE.isEnable()){
			TraceCollector.onFinally();
			
			String topic = null;
			if(args[0] != null && args[0] instanceof ProducerRecord) {
	            ProducerRecord pr = (ProducerRecord<?, ?>) args[0];
	            topic = pr.topic();
	        }
			if(topic != null) {
				KafkaProducerCollector.onFinally(topic);
			}
		}

	}

}
