/*
 * Intercepts Kafka consumer calls to record which bootstrap servers each consumer client id uses
 * and to report errors to the consumer collector. The first onStart call does one-time setup.
 * onError forwards the throwable while the collector is enabled. onFinally reads the client id and
 * settings from the first argument, then clears the collector's error context.
 */
package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaHelper;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;

public class KafkaConsumerInterceptor implements Interceptor {

    /**
     * Set by the first onStart call, so the tag is added and the collector is created only once
     * per interceptor instance.
     */
    private boolean isInited = false;

    @Override
    public Object[] onStart(Object object, Object[] arguments, String className,
            String methodName) {
        if (!isInited) {
            CollectorManager.TAGS.add("KafkaConsumer");
            KafkaConsumerCollector.getInstance();
            isInited = true;
        }
        return null;
    }

    /**
     * Returns the first field exposed through AttributeAccess as the client id, or null when the
     * object lacks that interface or exposes no fields.
     */
    private String getClientId(Object object) {
        if (object instanceof AttributeAccess) {
            Object[] filedObjs = ((AttributeAccess)object).getLopsFileds();
            if (filedObjs.length > 0) {
                return (String)filedObjs[0];
            }
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] arguments, Throwable t, String className,
            String methodName) {

        if (KafkaConsumerCollector.INSTANCE.isEnable()) {
            KafkaConsumerCollector.onError(t);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinally(Object object, Object[] arguments, Object returnObject, String className,
            String methodName) {
        if (arguments.length > 0) {
            Map<String, Object> map = null;
            String clientId = null;
            // A ConsumerConfig supplies both the original settings and client.id, while a plain
            // Map gives only settings, so the id is taken from the intercepted object instead.
            if (arguments[0] instanceof ConsumerConfig) {
                map = ((ConsumerConfig)arguments[0]).originals();
                clientId = ((ConsumerConfig)arguments[0]).getString("client.id");
            } else if (arguments[0] instanceof Map<?, ?>) {
                map = ((Map<String, Object>)arguments[0]);
                clientId = getClientId(object);
            }
            if (clientId != null && map != null
                    && KafkaHelper.CONSUMERINFO.getIp(clientId) == null) {
                Object ips = map.get("bootstrap.servers");
                KafkaHelper.CONSUMERINFO.addIp(clientId, (ips == null ? "unknow" : ips.toString()));
            }

        }
        // Runs whatever the arguments were, including when the array is empty.
        KafkaConsumerCollector.clearErrorContext();
    }
}
