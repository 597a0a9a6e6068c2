package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaProducerCollector;

/**
 * Watches KafkaConsumer.poll; checked errors are reported to the producer collector.
 */
public class KafkaConsumerSendErrorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        // RuntimeExceptions are skipped here; only checked throwables are passed on.
        if (KafkaProducerCollector.INSTANCE.isEnable() && !(e instanceof RuntimeException)) {
            KafkaProducerCollector.onError(e);
        }
    }
    
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // Always clears the consumer error context when poll ends, whether it succeeded or failed.
        KafkaConsumerCollector.clearErrorContext();
    }
}
