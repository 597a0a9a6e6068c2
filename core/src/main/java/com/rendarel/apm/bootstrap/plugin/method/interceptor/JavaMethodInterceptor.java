/*
 * Hooks run around each instrumented method. When the collector is enabled, each hook drives a
 * trace span through TraceCollector and, for classes marked as counted, the timing statistics in
 * JavaMethodCollector. onStart can tag the span with every argument and onFinally with a non-null
 * result, both passing the configured body length. Exceptions raised inside a hook are logged
 * rather than thrown into the instrumented method.
 */
package com.rendarel.apm.bootstrap.plugin.method.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.collector.method.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.collector.method.JavaMethodCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class JavaMethodInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			// 增加trace功能
			if (JavaMethodCollector.INSTANCE.isEnable()) {
				SpanEvent spanevent = TraceCollector.onStart(className, methodName, CollectorNames.COLLECTOR_JAVA_METHOD);

				// Argument tags are added only when body collection is on and TraceCollector
				// returned a span.
				if (AgentConfigManager.isCollectMethodBody() && spanevent != null) {
					for (int i = 0; i < args.length; i++) {
						spanevent.addTag("args[" + i + "]", String.valueOf(args[i]), AgentConfigManager.getCollectBodyLength());
					}
				}

				// Timing runs only for classes whose pattern enabled statistics, and depends on
				// the matching JavaMethodCollector.onFinally call in onFinally below.
				if (JavaMethodCollector.needCount(className)) {
					JavaMethodCollector.onStart(className, methodName);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "JavaMethodInterceptor onStart", e);
		}

		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		try {
			// 增加trace功能
			if (JavaMethodCollector.INSTANCE.isEnable()) {
				// The error goes to the trace whether or not the class is counted.
				TraceCollector.onError(e);
				if (JavaMethodCollector.needCount(className)) {
					JavaMethodCollector.onThrowable(className, methodName, e);
				}
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "JavaMethodInterceptor onError", ex);
		}
		return;
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			// 增加trace功能
			if (JavaMethodCollector.INSTANCE.isEnable()) {
				SpanEvent spanevent = TraceCollector.onFinally();

				// A null result adds no tag.
				if (AgentConfigManager.isCollectMethodBody() && spanevent != null && result != null) {
					spanevent.addTag("result", String.valueOf(result), AgentConfigManager.getCollectBodyLength());
				}

				// Pops the start time pushed in onStart, so this check must agree with the one
				// made there for the same call.
				if (JavaMethodCollector.needCount(className)) {
					JavaMethodCollector.onFinally(className, methodName);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "JavaMethodInterceptor onFinally", e);
		}

		return;
	}

}
