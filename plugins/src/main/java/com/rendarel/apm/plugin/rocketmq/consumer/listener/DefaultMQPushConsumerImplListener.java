/*
 * Names RocketMQ's DefaultMQPushConsumerImpl class as a target and pairs three of its methods with
 * interceptor classes: executeHookBefore taking a ConsumeMessageContext, start with no parameters,
 * and pullMessage taking a PullRequest. ConsumeMessageContextListener names the
 * ConsumeMessageContext type as a target in its own right. PushAsyncPullCallbackListener covers
 * the anonymous class DefaultMQPushConsumerImpl$1. getFields lists five field names and addTag
 * registers the RocketMqConsumer tag.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultMQPushConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
    	Set<String> classes = new HashSet<String>();
        classes.add("org/apache/rocketmq/client/impl/consumer/DefaultMQPushConsumerImpl");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
    	List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
    	
        {
        	List<String> args = new ArrayList<String>();
            args.add("org.apache.rocketmq.client.hook.ConsumeMessageContext");
            TransformerMethod tm = new TransformerMethod("executeHookBefore", args, "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.ExecuteHookBeforeInterceptor");
            transformerMethods.add(tm);
        }
        {
            // The push consumer's start is paired with PushConsumerImplStartInterceptor, a
            // different class from the PullConsumerImplStartInterceptor used by the pull and lite
            // pull listeners.
            TransformerMethod tm = new TransformerMethod("start", Collections.emptyList(), "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PushConsumerImplStartInterceptor");
            transformerMethods.add(tm);
        }
        {        	
            // pullMessage is paired with PushConsumerAsyncPullInterceptor, whereas the pull
            // consumer's pullAsyncImpl overloads use PullConsumerAsyncPullInterceptor.
            List<String> args = new ArrayList<String>();
            args.add("org.apache.rocketmq.client.impl.consumer.PullRequest");
            
            TransformerMethod tm = new TransformerMethod("pullMessage", args, "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PushConsumerAsyncPullInterceptor");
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
        return Arrays.asList("defaultMQPushConsumer", "mQClientFactory", "messageListenerInner", "pullAPIWrapper", "consumeMessageService");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }

}
