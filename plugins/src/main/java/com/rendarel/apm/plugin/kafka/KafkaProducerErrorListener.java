/*
 * Routes ProducerInterceptors.onSendError, matched on its ProducerRecord, TopicPartition and
 * Exception parameters, to KafkaProducerSendErrorInterceptor, so that failed producer sends reach
 * the producer's error handling.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KafkaProducerErrorListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/kafka/clients/producer/internals/ProducerInterceptors");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> params = new ArrayList<String>();
        // The types follow the method's parameter order.
        params.add("org.apache.kafka.clients.producer.ProducerRecord");
        params.add("org.apache.kafka.common.TopicPartition");
        params.add("java.lang.Exception");
        TransformerMethod onSendError = new TransformerMethod("onSendError", params,
                "com.rendarel.apm.plugin.kafka.producer.KafkaProducerSendErrorInterceptor");
        list.add(onSendError);

        return list;
    }

}
