/*
 * Traces calls into methods of classes that SpringBeansListener selects. onStart opens a
 * "SpringBean" trace entry, onError records the thrown exception, and onFinally closes the entry,
 * each only while SpringBeanMethodCollector is enabled. Each hook catches and logs its own
 * exceptions, so tracing failures do not propagate into the traced method.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;

public class SpringBeansInterceptor implements Interceptor {

	private static final Logger LOGGER = LogFactory.getLogger();

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
				TraceCollector.onStart(className, methodName, "SpringBean");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onStart", e);
		}
		// No per-call state is returned here, so onError and onFinally receive nothing from
		// onStart.
		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		// Only the throwable is forwarded; no reference to the entry opened in onStart is passed
		// along.
		try {
			if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
				TraceCollector.onError(e);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onError", ex);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
				TraceCollector.onFinally();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onFinally", e);
		}
	}

}
