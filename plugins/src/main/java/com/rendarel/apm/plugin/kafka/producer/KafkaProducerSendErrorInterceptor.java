/*
 * Reports a failed producer send. When KafkaProducerCollector is enabled, onStart takes the
 * exception from the intercepted method's third argument and passes it to both the producer
 * collector and the trace collector. The other callbacks do nothing.
 */
package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaProducerCollector;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class KafkaProducerSendErrorInterceptor implements Interceptor {


	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		if(KafkaProducerCollector.INSTANCE.isEnable()) {
			// The intercepted method must have at least three arguments, with an Exception in the
			// third.
			Exception e = (Exception) args[2];
			KafkaProducerCollector.onError(e);
			TraceCollector.onError(e);
		}
		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
	}
	
}
