/*
 * Runs around KafkaConsumer construction. The first start registers the "KafkaConsumer" tag and
 * the collector, and errors go to the collector while it is enabled. At the end it records the
 * bootstrap servers for the new consumer's client id, once per id, and then clears the collector's
 * error context.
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
     * The flag is per interceptor instance, so the tag is added on that instance's first start
     * only.
     */
    private boolean isInited = false;
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        if (!isInited) {
            CollectorManager.TAGS.add("KafkaConsumer");
            KafkaConsumerCollector.getInstance();//注册KafkaConsumerCollector
            isInited = true;
        }
        return null;
    }

    /**
     * Takes the first field exposed through AttributeAccess as the client id; returns null if the
     * object has no such access or exposes no fields.
     */
    private String getClientId(Object object) {
        if (object instanceof AttributeAccess) {
            Object[] filedObjs = ((AttributeAccess) object).getLopsFileds();
            if (filedObjs.length > 0) {
                return (String) filedObjs[0];
            }
        }
        return null;
    }
    
    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
      if( KafkaConsumerCollector.INSTANCE.isEnable()) {
        KafkaConsumerCollector.onError(e);
      }

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        String clientId = getClientId(object);
        if (null != clientId && args.length > 0) {
            // Servers already recorded for a client id are kept, so a later consumer with the same
            // id does not replace them.
            if (KafkaHelper.CONSUMERINFO.getIp(clientId) == null) {
                Map<String, Object> map = null;
                // A ConsumerConfig supplies its originals() map and a raw Map is used as it is;
                // any other first argument records nothing.
                if (args[0] instanceof ConsumerConfig) {
                    map = ((ConsumerConfig) args[0]).originals();
                } else if (args[0] instanceof Map) {
                    map = (Map<String, Object>) args[0];
                }
                if (map != null) {
                    Object ips = map.get("bootstrap.servers");
                    KafkaHelper.CONSUMERINFO.addIp(clientId, ips != null ? ips.toString() : "unknow");
                }
            }
        }
        KafkaConsumerCollector.clearErrorContext();//清空kafka的exception上下文
    }
}
