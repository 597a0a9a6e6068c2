/*
 * Names RocketMQ's ConsumeMessageContext class as a target, in slash-separated internal form, with
 * no methods paired to interceptors, an attribute flag of true and the shared RocketMqConsumer
 * tag.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumeMessageContextListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/rocketmq/client/hook/ConsumeMessageContext");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // An empty list pairs no method of this class with an interceptor, so only the class
        // itself is named.
        return Collections.emptyList();
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }

}
