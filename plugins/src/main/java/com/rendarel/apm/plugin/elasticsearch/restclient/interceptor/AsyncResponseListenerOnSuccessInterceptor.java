/*
 * Finishes an asynchronous request when its listener receives a successful Response. It reads the
 * span, stats and start time that AsyncResponseListenerConInterceptor attached to the listener
 * object, records the response close with the span's trace id, and ends the span. Failures go
 * through AsyncResponseListenerOnFailureInterceptor instead.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.stats.EsClientStats;

import org.elasticsearch.client.Response;

public class AsyncResponseListenerOnSuccessInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Only a Response argument counts as success; any other argument is ignored.
            if (EsRestClientCollector.INSTANCE.isEnable() && args[0] instanceof Response) {

                SpanEvent curSpanEvent = (SpanEvent)TransformAccessUtils.getFromLopsAttributeMap(object, "spanEvent");
                EsClientStats curStat = (EsClientStats)TransformAccessUtils.getFromLopsAttributeMap(object, "stats");
                Long startTime = (Long)TransformAccessUtils.getFromLopsAttributeMap(object, "startTime");

                // Recording the close needs both stats and a start time; a missing span only drops
                // the trace id, which is then passed as null.
                if (curStat != null && startTime != null) {

                    EsRestClientCollector
                        .onResponseCloseAsync(startTime, curStat, curSpanEvent == null ? null : curSpanEvent.getTraceId());
                }

                if (curSpanEvent != null) {
                    String curSpanMethod = curSpanEvent.getMethod();

                    // A span opened by PerformRequestOldInterceptor with the "Old" suffix is
                    // renamed before it is finished, so both paths report as performRequest.
                    if (curSpanMethod.equals("performRequestOld")) {
                        curSpanEvent.setMethod("performRequest");
                    }

                    TraceCollector.onFinallySpanEvent(curSpanEvent);
                }
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
