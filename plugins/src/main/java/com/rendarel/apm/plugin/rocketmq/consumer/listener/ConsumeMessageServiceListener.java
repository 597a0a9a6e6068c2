/*
 * Names both the concurrent and the orderly consume-message service classes of the RocketMQ client
 * as targets, and pairs their submitConsumeRequest method with one interceptor class. getClasses
 * gives slash-separated internal names, while getTransformerMethod gives the method by name plus
 * dotted parameter type names. Because one listener covers both classes, the single
 * submitConsumeRequest entry and the four field names from getFields apply to either class. addTag
 * registers the RocketMqConsumer tag with CollectorManager.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumeMessageServiceListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/rocketmq/client/impl/consumer/ConsumeMessageConcurrentlyService");
        classes.add("org/apache/rocketmq/client/impl/consumer/ConsumeMessageOrderlyService");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        {
            // The entries follow the order of submitConsumeRequest's parameters: List,
            // ProcessQueue, MessageQueue and boolean. boolean.class.getName() yields the primitive
            // name boolean.
            List<String> args = new ArrayList<String>();
            args.add("java.util.List");
            args.add("org.apache.rocketmq.client.impl.consumer.ProcessQueue");
            args.add("org.apache.rocketmq.common.message.MessageQueue");
            args.add(boolean.class.getName());

            TransformerMethod tm = new TransformerMethod("submitConsumeRequest", args,
                                                         "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.SubmitConsumeRequestInterceptor");
            transformerMethods.add(tm);
        }

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("defaultMQPushConsumerImpl", "consumeRequestQueue", "consumeExecutor", "consumerGroup");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }

}
