/*
 * Finishes tracing an asynchronous request once the inner execute call returns. It uses the span,
 * service type and collector context saved on the third argument's attribute map. onStart and
 * onError do nothing, so all work happens in onFinally. The returned future decides the path: a
 * failure is reported, a normal result is parsed into the span, and a still-pending future is
 * neither. In each case the collector request and the stored span are closed.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ClientInnerExecutionInterceptor implements Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {

  }

  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
    try {
      // All checks must hold, otherwise nothing is recorded, e.g. a call with only two arguments
      // is ignored.
      if (JetcdCollector.INSTANCE.isEnable()
          && args.length >= 3
          && args[0] instanceof CompletableFuture
          && args[2] instanceof TransformAccess) {
        CompletableFuture completableFuture = (CompletableFuture) args[0];
        SpanEvent spanEvent = (SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(args[2], "spanEvent");
        JetcdServiceType serviceType = (JetcdServiceType) TransformAccessUtils.getFromLopsAttributeMap(args[2], "serviceType");
        Map<String, Object> collectorContext = (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(args[2], "collectorContext");
        if (completableFuture.isCompletedExceptionally()) {
          try {
            // On a future that completed exceptionally, getNow throws, and that exception is what
            // gets reported.
            completableFuture.getNow(null);
          } catch (Exception executionException) {
            JetcdCollector.onException(executionException);
            JetcdCollector.onRequestErrorAsync(collectorContext
                            , spanEvent == null ? null : spanEvent.getTraceId());
            TraceCollector.onError(spanEvent, executionException);
          }
        } else if (completableFuture.isDone()) {
          Object response = completableFuture.getNow(null);
          ResponseProcessHelper.parseAndProcessRequest(response, spanEvent, serviceType);
        }
        // Runs for success, failure and pending alike, with a null trace id when no span was
        // stored.
        JetcdCollector.onRequestFinallyAsync(collectorContext
                          , spanEvent == null ? null : spanEvent.getTraceId());
        if (spanEvent != null) {
          // Ends the span taken from the attribute map rather than the thread's current span.
          TraceCollector.onFinallySpanEvent(spanEvent);
        }
      }
    } catch (Exception clientInnerExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", clientInnerExecutionException);
    }
  }
}
