/*
 * Tracks MQClientInstance startup. If start throws, the exception is passed to each enabled
 * collector, producer and consumer. After start, the instance is registered with
 * RocketMqClientHolder, so a later shutdown can unregister it. Failures inside the interceptor are
 * only logged.
 */
package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.RocketMqClientHolder;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

import org.apache.rocketmq.client.impl.factory.MQClientInstance;

/**
 * 收集MQClientInstance,调用Start后注册对应的采集对象,启动异常时记录异常
 */
public class MQClientInstanceStartInterceptor implements Interceptor {
	
	@Override
	public Object[] onStart(Object object, Object[] args, String className,
			String methodName) {
		return new Object[0];
	}
	
	@Override
	public void onError(Object object, Object[] args, Throwable e,
			String className, String methodName) {
		try {
			// The two checks are independent, so with both collectors enabled the same exception
			// is reported once to each.
			if (RocketMqProducerCollector.INSTANCE.isEnable()) {
				RocketMqProducerCollector.onException(e);
			}
			if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
				RocketMqConsumerCollector.onException(e);
			}
		} catch (Exception mQClientInstanceStartException) {
			LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceStartException);
		}
	}
	
	@Override
	public void onFinally(Object object, Object[] args, Object result,
			String className, String methodName) {
		try {
			// Registration does not look at whether start threw or what it returned.
			RocketMqClientHolder.registerClientObject((MQClientInstance) object);
		} catch (Exception mQClientInstanceStartException) {
			LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceStartException);
		}
	}
	
}
