/*
 * Names RocketMQ's DefaultLitePullConsumerImpl class as a target and pairs two of its methods with
 * interceptor classes: start with no parameters, and pullSyncImpl with six. Both pairings name the
 * same interceptor classes that DefaultMQPullConsumerImplListener uses for its start and
 * pullSyncImpl entries, and the pullSyncImpl parameter lists are identical. getFields lists two
 * field names and addTag registers the RocketMqConsumer tag.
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

public class DefaultLitePullConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
    	Set<String> classes = new HashSet<String>();
        classes.add("org/apache/rocketmq/client/impl/consumer/DefaultLitePullConsumerImpl");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
    	List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
    	
        {
            // Collections.emptyList() gives start an empty parameter list; the constructor entries
            // in the callback listeners pass null instead.
            TransformerMethod tm = new TransformerMethod("start", Collections.emptyList(), "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PullConsumerImplStartInterceptor");
            transformerMethods.add(tm);
        }
        {
            // The order is MessageQueue, SubscriptionData, long, int, boolean, long;
            // long.class.getName() and int.class.getName() yield the primitive names long and int.
            List<String> args = new ArrayList<String>();
            args.add("org.apache.rocketmq.common.message.MessageQueue");
            args.add("org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData");
            args.add(long.class.getName());
            args.add(int.class.getName());
            args.add(boolean.class.getName());
            args.add(long.class.getName());
            

            TransformerMethod tm = new TransformerMethod("pullSyncImpl", args, "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.SyncPullInterceptor");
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
        return Arrays.asList("defaultLitePullConsumer", "mQClientFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }

}
