package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;

import java.util.ArrayDeque;

/**
 * Opens a span on entry to each woven bean method and closes it in onFinally, and counts the call in
 * the SpringBean collector's rows. The same enable flag is read at the start and at the end.
 */
public class SpringBeansInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * The start times of the bean method calls running on this thread, the innermost last.
     */
    private static final ThreadLocal<ArrayDeque<Long>> STARTS = ThreadLocal.withInitial(ArrayDeque::new);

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
                // the call is counted in the springbean rows by class and method
                DefaultSectionStats stats = SpringBeanMethodCollector.SPRING_BEAN_AGGREGATOR.getValue(className, methodName);
                STARTS.get().offerLast(stats == null ? System.nanoTime() : stats.onStart());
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
                DefaultSectionStats stats = SpringBeanMethodCollector.SPRING_BEAN_AGGREGATOR.getValue(className, methodName);
                if (stats != null) {
                    stats.onThrowable(throwable);
                }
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
                Long start = STARTS.get().pollLast();
                DefaultSectionStats stats = SpringBeanMethodCollector.SPRING_BEAN_AGGREGATOR.getValue(className, methodName);
                if (start != null && stats != null) {
                    stats.onFinally(System.nanoTime() - start);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JavaMethodInterceptor onFinally", e);
        }
    }
}
