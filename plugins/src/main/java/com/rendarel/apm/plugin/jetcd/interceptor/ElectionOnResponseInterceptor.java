/*
 * Finishes an asynchronous election request when the response callback starts. It reads the span
 * and collector context saved on the intercepted object's attribute map. A Throwable first
 * argument is reported on that span and to the collector. Then the collector request is closed
 * when a context exists, and the span is ended when present. All work happens in onStart, and
 * onError and onFinally do nothing.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import java.util.Map;

public class ElectionOnResponseInterceptor implements Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()
          && object instanceof TransformAccess ) {
        SpanEvent spanEvent = (SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(object
            , "spanEvent");
        Map<String, Object> context  = (Map<String, Object>) TransformAccessUtils
            .getFromLopsAttributeMap(object,"collectorContext");
        // Only a Throwable first argument counts as a failure, and any other argument is treated
        // as a normal response.
        if (args.length > 0 && args[0] instanceof Throwable) {
          TraceCollector.onError(spanEvent, (Throwable) args[0]);
          JetcdCollector.onException((Throwable) args[0]);
        }
        // Without a saved context there is no collector request to close, but the span is still
        // ended.
        if (context != null) {
          JetcdCollector.onRequestFinallyAsync(context,spanEvent == null ? null : spanEvent.getTraceId());
        }
        if (spanEvent != null) {
          // Ends the span stored on the object, not the thread's current span.
          TraceCollector.onFinallySpanEvent(spanEvent);
        }
      }
    } catch (Exception electionOnResponseException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionOnResponseException);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {
  }

  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
  }
}
