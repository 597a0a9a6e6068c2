/*
 * Registers the intercepted subscription-directory object with SubscriptionDirectoryHolder so the
 * topic aggregator can count matching subscribers at harvest.
 */
package com.rendarel.apm.plugin.moquette.broker.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.moquette.broker.SubscriptionDirectoryHolder;

/**
 * 存储其中维护的subscription table的实例
 */
public class SubscriptionDirectoryInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	//被拦截方法执行后，在onFinally里面将subscriptionDirectory实例注册到holder中
	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			// Runs after the intercepted method even when it threw; the false return once ten
			// directories are held is ignored, so later instances are not tracked.
			SubscriptionDirectoryHolder.register(object);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
