/*
 * Instruments KafkaConsumer itself. Its constructor goes to KafkaConsumerInterceptor, which
 * records the client's bootstrap servers, and the private poll goes to
 * KafkaConsumerSendErrorInterceptor for error reporting. getFields exposes the consumer's clientId
 * field.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KafkaConsumerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/kafka/clients/consumer/KafkaConsumer");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // KafkaConsumerInterceptor registers the consumer tag and collector on its first start, so
        // the collector is set up when a consumer is first built.
        TransformerMethod constructor = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.kafka.consumer.KafkaConsumerInterceptor", true);
        list.add(constructor);

        // The private poll(Timer, boolean) that both public overloads call, so that one failed poll
        // counts once.
        TransformerMethod poll = new TransformerMethod("poll", Arrays.asList("org.apache.kafka.common.utils.Timer", "boolean"),
                "com.rendarel.apm.plugin.kafka.consumer.KafkaConsumerSendErrorInterceptor");
        list.add(poll);

        return list;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("clientId");
    }
}
