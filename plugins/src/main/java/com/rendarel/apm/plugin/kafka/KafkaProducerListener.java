/*
 * Instruments KafkaProducer by sending its constructor to KafkaProducerInterceptor and doSend to
 * KafkaProducerSendInterceptor. getFields exposes the producer's clientId and apiVersions fields
 * to those interceptors.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KafkaProducerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/kafka/clients/producer/KafkaProducer");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        TransformerMethod constructor = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.kafka.producer.KafkaProducerInterceptor", true);
        list.add(constructor);

        TransformerMethod doSend = new TransformerMethod("doSend", null, "com.rendarel.apm.plugin.kafka.producer.KafkaProducerSendInterceptor");
        list.add(doSend);

        return list;
    }

    @Override
    public List<String> getFields() {
        // The apiVersions field holds a Kafka ApiVersions object, the class that
        // ApiVersionListener instruments.
        return Arrays.asList("clientId", "apiVersions");
    }
}
