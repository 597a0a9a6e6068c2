/*
 * Times any hooked c3p0 call as a C3P0 span, without touching pool counts or the collector's
 * aggregators. Spans are kept by the same rule as in GetConnectionInterceptor: child events, an
 * error, or a duration at or above the threshold.
 */
package com.rendarel.apm.plugin.c3p0.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.c3p0.collector.C3P0Collector;

public class TimeSpanInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (C3P0Collector.INSTANCE.isEnable()) {
                TraceCollector.onStart(className, methodName, "C3P0");
            }
        } catch (Exception ex) {
            // Any exception here is logged and not rethrown, so the intercepted call carries on.
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            if (C3P0Collector.INSTANCE.isEnable()) {
                // Unlike in GetConnectionInterceptor, the error is not counted by the collector;
                // only its message is handed to the pool utilities.
                ConnectionPoolUtils.setErrorMsg(e);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (C3P0Collector.INSTANCE.isEnable()) {
                SpanEvent spanEvent = TraceCollector.onFinally(false);
                // A span below the threshold with no children and no error is dropped unsent.
                if (spanEvent != null
                        && (spanEvent.getChildrenEventCount() > 0 || spanEvent.getTimeUsed() >= C3P0Collector.INSTANCE
                                .getTimeSpanThreshold() || spanEvent.getHasError())) {
                    TraceCollector.sendSpanEvent(spanEvent);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
