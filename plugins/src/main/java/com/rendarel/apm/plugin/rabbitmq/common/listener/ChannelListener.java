/*
 * Tells the agent to instrument ChannelN, linking ten methods to interceptors: producer
 * publishing, consumer get, ack, reject, nack, consume and cancel, and the channel's own open,
 * close and shutdown handling. getTransformerMethod assembles the list from two private helpers.
 * The open and shutdown hooks share an isStarted attribute on the channel so that channel counts
 * rise and fall in pairs. The listener also names the _consumers field and adds the RabbitMqCommon
 * tag.
 */
package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class is named in JVM internal form, with slashes.
        set.add("com/rabbitmq/client/impl/ChannelN");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The hooks are split across two helpers, appended in a fixed order to one shared list;
        // the helpers only add entries and return nothing.
        addMethodPart1(list);

        addMethodPart2(list);

        return list;
    }

    /**
     * Adds the publish, get, ack, reject, nack and consume hooks; each entry pairs a method name
     * and its parameter type names in declaration order with the interceptor's class name.
     */
    private void addMethodPart1(List<TransformerMethod> list) {
        TransformerMethod tm;
        List<String> params;

        // basicPublish, producer
        params = new ArrayList<String>();
        params.add("java.lang.String"); // exchange
        params.add("java.lang.String"); // routingKey
        params.add(boolean.class.getName()); // mandatory
        params.add(boolean.class.getName()); // immediate
        // A nested class is written in binary form, with $ between outer and inner names.
        params.add("com.rabbitmq.client.AMQP$BasicProperties"); // props
        // byte[].class.getName() yields the JVM array name [B rather than byte[].
        params.add(byte[].class.getName()); // body
        tm = new TransformerMethod("basicPublish", params,
                "com.rendarel.apm.plugin.rabbitmq.producer.interceptor.BasicPublishInterceptor");
        list.add(tm);

        // basicGet, consumer
        params = new ArrayList<String>();
        params.add("java.lang.String"); // queue
        params.add(boolean.class.getName()); // autoAck
        // basicGet is hooked through its two-argument form, queue and autoAck.
        tm = new TransformerMethod("basicGet", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicGetInterceptor");
        list.add(tm);

        // basicAck
        params = new ArrayList<String>();
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // multiple
        tm = new TransformerMethod("basicAck", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicAckInterceptor");
        list.add(tm);

        // basicReject
        params = new ArrayList<String>();
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // requeue
        tm = new TransformerMethod("basicReject", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicRejectInterceptor");
        list.add(tm);

        // basicNack
        params = new ArrayList<String>();
        // basicNack has three parameters, while basicAck and basicReject have two each, so each
        // needs its own list.
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // multiple
        params.add(boolean.class.getName()); // requeue
        tm = new TransformerMethod("basicNack", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicNackInterceptor");
        list.add(tm);

        // basicConsume, consumer
        params = new ArrayList<String>();
        params.add("java.lang.String"); // queue
        params.add(boolean.class.getName()); // autoAck
        params.add("java.lang.String"); // consumerTag
        params.add(boolean.class.getName()); // noLocal
        params.add(boolean.class.getName()); // exclusive
        params.add("java.util.Map"); // arguments
        // The seven-parameter basicConsume, which ends in the Consumer callback, is the overload
        // passed to BasicConsumeInterceptor.
        params.add("com.rabbitmq.client.Consumer"); // callback
        tm = new TransformerMethod("basicConsume", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicConsumeInterceptor");
        list.add(tm);
    }

    /**
     * Adds the cancel hook and the three channel lifecycle hooks used by the common interceptors
     * in this package.
     */
    private void addMethodPart2(List<TransformerMethod> list) {
        TransformerMethod tm;
        List<String> params;

        // basicCancel
        params = new ArrayList<String>();
        params.add("java.lang.String"); // consumerTag
        tm = new TransformerMethod("basicCancel", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicCancelInterceptor");
        list.add(tm);

        // open
        tm = new TransformerMethod("open", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ChannelOpenInterceptor");
        // open takes no parameters; its interceptor raises the channel count only when the call
        // succeeds.
        list.add(tm);

        // close
        params = new ArrayList<String>();
        params.add(int.class.getName()); // replyCode
        params.add("java.lang.String"); // replyText
        params.add(boolean.class.getName()); // initiatedByApplication
        params.add("java.lang.Throwable"); // cause
        params.add(boolean.class.getName()); // notifyBroker
        // The channel close overload has five parameters, one fewer than the connection close in
        // AMQConnectionListener, since it has no closeReason.
        tm = new TransformerMethod("close", params,
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ChannelCloseInterceptor");
        list.add(tm);

        // finishProcessShutdownSignal
        tm = new TransformerMethod("finishProcessShutdownSignal", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ChannelShutdownInterceptor");
        // finishProcessShutdownSignal takes no parameters; its interceptor lowers the count only
        // for channels that open marked with isStarted.
        list.add(tm);
    }

    @Override
    public boolean hasAttribute() {
        // Returns true; the open and shutdown interceptors keep isStarted on the channel through
        // TransformAccessUtils' attribute map.
        return true;
    }

    @Override
    public List<String> getFields() {
        // Names one field of ChannelN, _consumers.
        return Arrays.asList("_consumers");
    }

    @Override
    public void addTag() {
        // Adds the same RabbitMqCommon tag as the other listeners in this package.
        CollectorManager.addTag("RabbitMqCommon");
    }
}
