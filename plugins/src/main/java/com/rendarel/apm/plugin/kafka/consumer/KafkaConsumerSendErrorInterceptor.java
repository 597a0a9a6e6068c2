/*
 * Reports a failure of the intercepted call to KafkaConsumerCollector while the collector is
 * enabled. When the call ends, it clears the collector's error context, whether or not the call
 * failed and whether or not the collector is enabled.
 */
package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;

/**
 * Watches KafkaConsumer.poll; its errors are reported to the consumer collector.
 */
public class KafkaConsumerSendErrorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (KafkaConsumerCollector.INSTANCE.isEnable()) {
            KafkaConsumerCollector.onError(e);
        }
    }
    
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        KafkaConsumerCollector.clearErrorContext();
    }
}
