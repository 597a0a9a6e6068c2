/*
 * Runs when the target receives an exception for a request. The exception is always counted. If
 * the target carries the "spanEvent", "nodeContext" and "clusterContext" attributes that
 * ConnectionWriteInterceptor stores, and the target is not yet marked "isTraceFinished", this
 * finishes node and cluster stats, closes the span with the error and marks the target finished.
 * All work happens in onStart; onError and onFinally do nothing.
 */
package com.rendarel.apm.plugin.cassandra3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.cassandra3.collector.CassandraCollector;

import java.util.Map;

public class ExecutionOnExceptionInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        // The exception is the second argument. It is counted even when the trace is already
        // finished or the target holds no attributes.
        Exception exception = (Exception) arguments[1];
        CassandraCollector.onException(exception);
        if (target instanceof TransformAccess) {
          Boolean isTraceFinished = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(target,
              "isTraceFinished");
          // Among a response, an exception, a timeout and a failed write, only the first to reach
          // this point finishes the request's stats and span.
          if (!Boolean.TRUE.equals(isTraceFinished)) {
            // The span is removed from the attribute map while the contexts are only read, so the
            // span cannot be finished a second time even without the flag.
            SpanEvent span = (SpanEvent) TransformAccessUtils.getFromAndRemoveLopsAttributeMap(
                target, "spanEvent");
            Map<String, Object> nodeContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "nodeContext");
            Map<String, Object> clusterContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "clusterContext");
            String traceId = span != null ? span.getTraceId() : null;
            CassandraCollector.onNodeFinallyAsync(nodeContext, traceId);
            CassandraCollector.onClusterFinallyAsync(clusterContext, traceId);
            if (span != null) {
              // The status tag and the error are attached before the span is finished, so both are
              // emitted with it.
              span.addTag("status", "On Exception.");
              TraceCollector.onError(span, exception);
              TraceCollector.onFinallySpanEvent(span);
            }
            TransformAccessUtils.saveToLopsAttributeMap(target,
                "isTraceFinished", Boolean.TRUE);
          }

        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object target, Object[] arguments, Throwable throwable, String clazz,
      String method) {

  }

  @Override
  public void onFinally(Object target, Object[] arguments, Object result, String clazz,
      String method) {

  }


}
