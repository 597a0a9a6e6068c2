/*
 * Closes out an asynchronous request when its listener reports a failure, using the span, stats
 * and start time attached to the listener object. Each failed attempt passes through trackFailure
 * and the last one through onDefinitiveFailure. Exceptions are logged once, the failure counters
 * are updated on each call, and only the definitive failure marks the span as errored, records the
 * response close and finishes the span.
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

import org.elasticsearch.client.ResponseException;

public class AsyncResponseListenerOnFailureInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // args[0] is the failure the listener received; any other argument leaves this call
            // untraced.
            if (EsRestClientCollector.INSTANCE.isEnable() && args[0] instanceof Exception) {

                SpanEvent curSpanEvent = (SpanEvent)TransformAccessUtils.getFromLopsAttributeMap(object, "spanEvent");
                EsClientStats curStat = (EsClientStats)TransformAccessUtils.getFromLopsAttributeMap(object, "stats");
                Long startTime = (Long)TransformAccessUtils.getFromLopsAttributeMap(object, "startTime");
                Exception e = (Exception)args[0];

                // Every failed attempt passes through trackFailure, the last one from within
                // onDefinitiveFailure, which logs only a response error (a failed HTTP status):
                // trackFailure logs the other exceptions, once each.
                if (methodName.equals("trackFailure") != (args[0] instanceof ResponseException)) {
                    // Worked cases: trackFailure with an IOException gives true != false, so it
                    // logs; onDefinitiveFailure with a ResponseException gives false != true, so
                    // it logs; trackFailure with a ResponseException gives true != true, so it
                    // skips and leaves the logging to onDefinitiveFailure.
                    EsRestClientCollector.onException(e);
                }

                if (methodName.equals("onDefinitiveFailure")) {
                    // Without stats on the listener, no error or close is recorded here, though
                    // the span below is still flagged and finished.
                    if (curStat != null) {

                        TraceCollector.onError(e);
                        EsRestClientCollector
                            .onDefinitiveFailureAsync(curStat, curSpanEvent == null ? null : curSpanEvent.getTraceId());

                        // The close is recorded only when a start time was stored with the
                        // request.
                        if (startTime != null) {
                            EsRestClientCollector
                                .onResponseCloseAsync(startTime, curStat, curSpanEvent == null ? null : curSpanEvent.getTraceId());
                        }
                    }

                    if (curSpanEvent != null) {
                        curSpanEvent.setSpanError(true);
                    }
                } else if (methodName.equals("trackFailure") && curStat != null) {

                    EsRestClientCollector.onTrackFailureAsync(curStat);
                }

                // the span of the request ends with its definitive failure, not with an attempt's
                if (curSpanEvent != null && methodName.equals("onDefinitiveFailure")) {

                    String curSpanMethod = curSpanEvent.getMethod();

                    // Spans opened by PerformRequestOldInterceptor carry the "Old" suffix and are
                    // renamed so that both paths report as performRequest.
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
