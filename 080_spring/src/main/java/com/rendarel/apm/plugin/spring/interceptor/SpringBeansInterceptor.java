package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;

/**
 * Opens a span on entry to each woven bean method and closes it in onFinally. The same enable flag
 * is read at the start and at the end.
 */
public class SpringBeansInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object thisObject, Object[] args,
                            String className, String methodName) {
        try {
            // If the flag changes between onStart and onFinally, the start and finally calls could
            // become unpaired.
            if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
                // The span name is the runtime class's simple name plus the method, for example
                // "OrderService.create".
                String spanName = thisObject.getClass().getSimpleName() + "." + methodName;
                TraceCollector.onStart(className, methodName, "SpringBean", spanName, OtelSpanKind.INTERNAL);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onStart", e);
        }
        // Returns null, unlike the other interceptors here, which return an empty array.
        return null;
    }

    @Override
    public void onError(Object thisObject, Object[] args,
                        Throwable throwable, String className, String methodName) {
        try {
            if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(throwable);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onError", e);
        }
    }

    @Override
    public void onFinally(Object thisObject, Object[] args,
                          Object result, String className, String methodName) {
        try {
            if (SpringBeanMethodCollector.INSTANCE.isEnable()) {
                TraceCollector.onFinally();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onFinally", e);
        }
    }
}
