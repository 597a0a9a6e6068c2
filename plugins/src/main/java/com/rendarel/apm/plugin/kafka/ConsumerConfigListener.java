/*
 * Hooks the Kafka consumer's ConsumerConfig so that its maybeOverrideClientId method, matched by a
 * single java.util.Map parameter, is handled by OverrideConsumerIdInterceptor.
 * ProducerConfigListener does the same for the producer side.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumerConfigListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/kafka/clients/consumer/ConsumerConfig");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> params = new ArrayList<String>();
        // Parameter types are listed as dotted, fully qualified names in declaration order.
        params.add("java.util.Map");
        TransformerMethod maybeOverrideClientId = new TransformerMethod("maybeOverrideClientId", params,
                "com.rendarel.apm.plugin.kafka.consumer.OverrideConsumerIdInterceptor");
        list.add(maybeOverrideClientId);
        return list;
    }

}
