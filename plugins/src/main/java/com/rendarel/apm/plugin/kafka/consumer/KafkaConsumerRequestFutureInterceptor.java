package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;

/**
 * Captures RuntimeExceptions returned by RequestFuture.exception() as consumer errors.
 */
public class KafkaConsumerRequestFutureInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        // The poll around this read clears the context when it ends, so that reading the exception
        // again or rethrowing it from the poll counts no second error.
        if (KafkaConsumerCollector.INSTANCE.isEnable() && null != result && 
            result instanceof RuntimeException) {
            KafkaConsumerCollector.onError((RuntimeException)result);  
        }
    }
}
