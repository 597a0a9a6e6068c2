/*
 * Wraps the client's action method. It opens a trace span for each action, tagged with the action
 * name, reports failures to both the statistics collector and the trace, and closes the span. Each
 * hook does nothing while the collector is disabled, and it logs any exception rather than
 * throwing it into the traced call. The request-level interceptor starts and ends the statistics;
 * this one only adds the exception count.
 */
package com.rendarel.apm.plugin.obsclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.obsclient.CollectorNames;
import com.rendarel.apm.plugin.obsclient.collector.ObsClientCollector;

public class ObsClientInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {
                SpanEvent spanEvent = TraceCollector.onStart(className, methodName, CollectorNames.OBS_CLIENT);
                if (null != spanEvent) {
                    //将调用的 action 记为标签
                    if(args[0] != null){
                        spanEvent.addTag("action", (String) args[0]);
                    }
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        // Returns an empty array in every case, including when the collector is disabled or an
        // exception was logged.
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {
                // Counted only if a request started on this thread, and routed to the trace as
                // well.
                ObsClientCollector.onThrowable(e);
                TraceCollector.onError(e);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {
                // Closes the span opened in onStart; statistics are closed by the request
                // interceptor.
                TraceCollector.onFinally();
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

    }

}
