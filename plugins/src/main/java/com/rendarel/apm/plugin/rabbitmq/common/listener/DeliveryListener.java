package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruments the task of a push delivery, the anonymous Runnable that
 * ConsumerDispatcher.handleDelivery builds (ConsumerDispatcher$5 in amqp-client 5.x; the index
 * shifts if the library reorders its anonymous classes): its constructor saves the delivery in the
 * task's attribute map, its run is the consume.
 */
public class DeliveryListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Collections.singletonList("com/rabbitmq/client/impl/ConsumerDispatcher$5"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Parameter types are listed in declaration order as Java binary names.
        // AMQP$BasicProperties is a nested class, and byte[] yields "[B".
        List<String> params = new ArrayList<String>();
        params.add("com.rabbitmq.client.impl.ConsumerDispatcher");
        params.add("com.rabbitmq.client.Consumer");
        params.add("java.lang.String"); // consumerTag
        params.add("com.rabbitmq.client.Envelope");
        params.add("com.rabbitmq.client.AMQP$BasicProperties");
        params.add(byte[].class.getName()); // body
        list.add(new TransformerMethod("constructor", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.HandlerConstructorInterceptor", true));
        // run takes no arguments. This hook times the consume itself.
        list.add(new TransformerMethod("run", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.HandleDeliveryInterceptor"));
        return list;
    }

    @Override
    public boolean hasAttribute() {
        // Needed so the constructor hook has a per-task attribute map to store the delivery in.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RabbitMqConsumer");
    }
}
