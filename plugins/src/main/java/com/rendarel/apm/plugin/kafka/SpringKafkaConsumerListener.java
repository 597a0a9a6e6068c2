/*
 * Instruments Spring Kafka's MessagingMessageListenerAdapter by sending invokeHandler to
 * KafkaConsumerInvokeInterceptor, which builds a consumer trace from the Spring Message argument.
 * getFields exposes handlerMethod, and that interceptor reads the first exposed field as a
 * HandlerAdapter to name the listener method in the trace source.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpringKafkaConsumerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/springframework/kafka/listener/adapter/MessagingMessageListenerAdapter");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        TransformerMethod invokeHandler = new TransformerMethod("invokeHandler", null,
                "com.rendarel.apm.plugin.kafka.consumer.KafkaConsumerInvokeInterceptor");
        list.add(invokeHandler);
        return list;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("handlerMethod");
    }
}
