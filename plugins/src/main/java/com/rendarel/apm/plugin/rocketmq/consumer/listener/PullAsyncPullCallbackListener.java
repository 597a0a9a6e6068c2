/*
 * Names the anonymous inner class DefaultMQPullConsumerImpl$1 of the RocketMQ client as a target.
 * It pairs three of that class's members with interceptor classes: onSuccess taking a PullResult,
 * onException taking a Throwable, and the constructor. PushAsyncPullCallbackListener pairs the
 * same three interceptor classes for DefaultMQPushConsumerImpl$1. addTag registers the
 * RocketMqConsumer tag.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PullAsyncPullCallbackListener extends NamedListener{
	
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/apache/rocketmq/client/impl/consumer/DefaultMQPullConsumerImpl$1");

		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();

		{
			// onSuccess and onException each get their own entry and interceptor class, so the
			// success path and the failure path are paired separately.
			List<String> args = new ArrayList<String>();
			args.add("org.apache.rocketmq.client.consumer.PullResult");
			
			TransformerMethod tm = new TransformerMethod("onSuccess", args,
					"com.rendarel.apm.plugin.rocketmq.consumer.interceptor.AsyncPullCallbackOnSuccessInterceptor");
			transformerMethods.add(tm);
		}
		{
			List<String> args = new ArrayList<String>();
			args.add("java.lang.Throwable");

			TransformerMethod tm = new TransformerMethod("onException", args,
					"com.rendarel.apm.plugin.rocketmq.consumer.interceptor.AsyncPullCallbackOnExceptionInterceptor");
			transformerMethods.add(tm);
		}
		{
			// Unlike every method entry above, the constructor entry passes null rather than a
			// parameter list, plus a fourth argument of true.
			TransformerMethod tm = new TransformerMethod("constructor", null,
					"com.rendarel.apm.plugin.rocketmq.consumer.interceptor.AsyncPullCallbackConInterceptor", true);
			transformerMethods.add(tm);
		}

		return transformerMethods;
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
