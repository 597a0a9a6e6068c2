/*
 * Registers Kafka's org/apache/kafka/clients/ApiVersions class and sends its
 * computeMaxUsableProduceMagic method, listed with an empty parameter list, to the producer
 * VersionInterceptor, which is named by its dotted class name.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiVersionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // Target classes use the JVM's internal slash-separated names, while interceptors and
        // parameter types use dotted names.
        classes.add("org/apache/kafka/clients/ApiVersions");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        TransformerMethod computeMaxUsableProduceMagic = new TransformerMethod("computeMaxUsableProduceMagic", new ArrayList<String>(),
            "com.rendarel.apm.plugin.kafka.producer.VersionInterceptor");
        list.add(computeMaxUsableProduceMagic);
        return list;
    }


    @Override
    public boolean hasAttribute() {
        return true;
    }
}
