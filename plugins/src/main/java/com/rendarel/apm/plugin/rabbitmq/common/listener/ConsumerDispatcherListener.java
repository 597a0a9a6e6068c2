package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers no methods. It only exposes the channel field of ConsumerDispatcher, which
 * HandlerConstructorInterceptor reads from the dispatcher of each delivery.
 */
public class ConsumerDispatcherListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // Internal class name with slashes, as used in class files.
        return new HashSet<String>(Collections.singletonList("com/rabbitmq/client/impl/ConsumerDispatcher"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // This is the only exposed field, so "channel" sits at index 0 of the exposed fields.
        return Arrays.asList("channel");
    }

    @Override
    public void addTag() {
        // Same tag as DeliveryListener uses.
        CollectorManager.addTag("RabbitMqConsumer");
    }
}
