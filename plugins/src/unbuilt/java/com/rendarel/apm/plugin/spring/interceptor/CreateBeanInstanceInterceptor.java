/*
 * After createBeanInstance returns, calls getWrappedInstance on the returned object by reflection
 * to reach the bean itself. It then passes the bean's class name, as a pattern, to
 * SpringBeanMethodCollector for retransformation. The Method handle is resolved once and cached in
 * a field shared by every call on this interceptor instance.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;

import java.lang.reflect.Method;

public class CreateBeanInstanceInterceptor implements Interceptor {

	private static final Logger LOGGER = LogFactory.getLogger();

	/**
	 * Cached getWrappedInstance handle; volatile so the unlocked first check in getInstanceMethod
	 * sees a fully published value.
	 */
	private volatile Method getInstanceMethod;

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		if (!AgentConfigManager.isTransformSpringBean()) {
			return;
		}
		try {
			if (result == null) {
				return;
			}
			Method getWrappedInstanceMethod = getInstanceMethod(result);
			if (getWrappedInstanceMethod == null) {
				return;
			}
			// The class of the wrapped bean is used, not the class of the wrapper object that was
			// returned.
			Class<?> beanClass = getWrappedInstanceMethod.invoke(result).getClass();
			if (beanClass != null) {
				SpringBeanMethodPattern methodPattern = new SpringBeanMethodPattern();
				methodPattern.setClassName(beanClass.getName());
				SpringBeanMethodCollector.getInstance().retransForm(methodPattern, beanClass);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CreateBeanInstanceInterceptor onFinally error", e);
		}
	}

	/**
	 * 获取getWrappedInstance方法
	 */
	private Method getInstanceMethod(Object obj) throws NoSuchMethodException {
		if (getInstanceMethod != null) {
			return getInstanceMethod;
		}

		synchronized (this) {
			if (getInstanceMethod != null) {
				return getInstanceMethod;
			}

			Class<?> aClass = obj.getClass();
			Method getMethod = aClass.getMethod("getWrappedInstance");
			if (getMethod != null) {
				getInstanceMethod = getMethod;
				return getInstanceMethod;
			}
		}

		return null;
	}

}
