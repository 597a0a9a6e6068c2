/*
 * When RemotingHelper.exceptionSimpleDesc is called on a thread flagged as consuming, saves that
 * Throwable in RocketMqContext.CONSUME_EXCEPTION_LOCAL for the consumer side to pick up; nothing
 * is stored while the consumer collector is disabled.
 */
package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

/**
 * 如果消息消费过程中发生异常，那么记录该异常信息
 */
public class ExceptionSimpleDescInterceptor implements Interceptor {
	
	public Object[] onStart(Object object, Object[] args, String className,
			String methodName) {
		return new Object[0];
	}
	
	@Override
	public void onError(Object object, Object[] args, Throwable e,
			String className, String methodName) {
	}
	
	@Override
	public void onFinally(Object object, Object[] args, Object result,
			String className, String methodName) {
		try {
			if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
				Boolean isInConsume = RocketMqContext.IS_IN_CONSUME_LOCAL.get();
				if (Boolean.TRUE.equals(isInConsume)) {
					// args[0] is the method's only parameter, the Throwable declared in
					// RemotingHelperListener; a later call on the same thread overwrites the
					// earlier value.
					Throwable e = (Throwable) args[0];
					RocketMqContext.CONSUME_EXCEPTION_LOCAL.set(e);
				}
			}
		} catch (Exception exceptionSimpleDescException) {
			LogFactory.getLogger().log(Level.SEVERE, "", exceptionSimpleDescException);
		}
	}
}
