/*
 * Names RocketMQ's DefaultMQPullConsumerImpl class as a target and pairs four method signatures
 * with interceptor classes: start, pullSyncImpl, and two overloads of pullAsyncImpl. Both
 * pullAsyncImpl overloads share PullConsumerAsyncPullInterceptor. PullAsyncPullCallbackListener
 * covers the anonymous class DefaultMQPullConsumerImpl$1 of the same consumer. getFields lists two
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

public class DefaultMQPullConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
    	Set<String> classes = new HashSet<String>();
        classes.add("org/apache/rocketmq/client/impl/consumer/DefaultMQPullConsumerImpl");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
    	List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
    	
        {
            TransformerMethod tm = new TransformerMethod("start", Collections.emptyList(), "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PullConsumerImplStartInterceptor");
            transformerMethods.add(tm);
        }
        {
            // This six-parameter pullSyncImpl signature and its SyncPullInterceptor class are the
            // same as in DefaultLitePullConsumerImplListener.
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
        {
			// First pullAsyncImpl overload: SubscriptionData is the second parameter and
			// PullCallback is inserted before the boolean, giving seven entries in all.
			List<String> args = new ArrayList<String>();
			args.add("org.apache.rocketmq.common.message.MessageQueue");
			args.add("org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData");
			args.add(long.class.getName());
			args.add(int.class.getName());
			args.add("org.apache.rocketmq.client.consumer.PullCallback");
			args.add(boolean.class.getName());
			args.add(long.class.getName());

			TransformerMethod tm = new TransformerMethod("pullAsyncImpl", args,
					"com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PullConsumerAsyncPullInterceptor");
			transformerMethods.add(tm);
		}
		{
			// Second pullAsyncImpl overload: it differs from the one above only in its second
			// parameter, a String instead of SubscriptionData, and is paired with the same
			// interceptor class.
			List<String> args = new ArrayList<String>();
			args.add("org.apache.rocketmq.common.message.MessageQueue");
			args.add("java.lang.String");
			args.add(long.class.getName());
			args.add(int.class.getName());
			args.add("org.apache.rocketmq.client.consumer.PullCallback");
			args.add(boolean.class.getName());
			args.add(long.class.getName());

			TransformerMethod tm = new TransformerMethod("pullAsyncImpl", args,
					"com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PullConsumerAsyncPullInterceptor");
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
        // Field names are plain strings, so the compiler does not check them against the fields of
        // the target class.
        return Arrays.asList("defaultMQPullConsumer", "mQClientFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }

}
