/*
 * After Spring's applyBeanPostProcessorsBeforeInstantiation returns, takes the object it produced
 * and asks SpringBeanMethodCollector to retransform that object's class, passing a pattern that
 * holds the class name. Only onFinally does work: onStart returns an empty array and onError does
 * nothing.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;

public class ApplyBeanPostProcessorInterceptor implements Interceptor {

	private static final Logger LOGGER = LogFactory.getLogger();

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		// The config switch is checked first, so nothing is built or retransformed while Spring
		// bean transformation is off.
		if (!AgentConfigManager.isTransformSpringBean()) {
			return;
		}
		try {
			// A null result means no bean was produced, so there is no class to retransform.
			if (result == null) {
				return;
			}
			Class<?> beanClass = result.getClass();
			if (beanClass == null) {
				return;
			}
			SpringBeanMethodPattern methodPattern = new SpringBeanMethodPattern();
			methodPattern.setClassName(beanClass.getName());
			SpringBeanMethodCollector.getInstance().retransForm(methodPattern, beanClass);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ApplyBeanPostProcessorInterceptor onFinally", e);
		}
	}

}
