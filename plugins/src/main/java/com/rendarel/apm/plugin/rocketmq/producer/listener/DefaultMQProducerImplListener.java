/*
 * Tells the agent to instrument the RocketMQ producer implementation class. It routes two of that
 * class's methods, each matched by name and exact parameter types, to interceptor classes given by
 * name. It also lists two instance fields to expose and registers a collector tag for this
 * producer.
 */
package com.rendarel.apm.plugin.rocketmq.producer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultMQProducerImplListener extends NamedListener {
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The target class is named in slash-separated internal form, unlike the dotted parameter
        // type names used below.
        set.add("org/apache/rocketmq/client/impl/producer/DefaultMQProducerImpl");
        return set;
    }

    /**
     * Each TransformerMethod pairs a method name and its parameter types, listed in declaration
     * order, with the interceptor class to apply.
     */
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> params = new ArrayList<String>();
        params.add("org.apache.rocketmq.common.message.Message");
        params.add("org.apache.rocketmq.common.message.MessageQueue");
        params.add("org.apache.rocketmq.client.impl.CommunicationMode");
        params.add("org.apache.rocketmq.client.producer.SendCallback");
        params.add("org.apache.rocketmq.client.impl.producer.TopicPublishInfo");
        // long.class.getName() gives the primitive name "long", which sits beside the fully
        // qualified class names.
        params.add(long.class.getName());
        final TransformerMethod sendKernelImpl = new TransformerMethod("sendKernelImpl", params, "com.rendarel.apm.plugin.rocketmq.producer.interceptor.SendKernelImplInterceptor");
        list.add(sendKernelImpl);

        List<String> paramsT = new ArrayList<String>();
        paramsT.add("org.apache.rocketmq.common.message.Message");
        paramsT.add("org.apache.rocketmq.client.producer.LocalTransactionExecuter");
        paramsT.add("java.lang.Object");
        final TransformerMethod sendMessageInTransaction = new TransformerMethod("sendMessageInTransaction", paramsT, "com.rendarel.apm.plugin.rocketmq.producer.interceptor.SendMsgInTransactionInterceptor");
        list.add(sendMessageInTransaction);
        return list;
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add to or remove from these field
     * names.
     */
    public List<String> getFields() {
        return Arrays.asList(
                "defaultMQProducer",
                "mQClientFactory");
    }

    /**
     * Adds "RocketMqProducer" to the CollectorManager's tags.
     */
    public void addTag() {
        CollectorManager.addTag("RocketMqProducer");
    }
}
