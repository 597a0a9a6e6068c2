/*
 * Sends the exception method of Kafka's consumer RequestFuture, listed with an empty parameter
 * list, to KafkaConsumerRequestFutureInterceptor. While the consumer collector is enabled, that
 * interceptor passes any RuntimeException the method returns to the collector.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KafkaConsumerFutureListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/kafka/clients/consumer/internals/RequestFuture");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        TransformerMethod exception = new TransformerMethod("exception", new ArrayList<String>(),
                "com.rendarel.apm.plugin.kafka.consumer.KafkaConsumerRequestFutureInterceptor");
        list.add(exception);
        return list;
    }

}
