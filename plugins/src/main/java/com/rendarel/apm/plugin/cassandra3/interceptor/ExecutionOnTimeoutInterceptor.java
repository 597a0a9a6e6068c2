/*
 * Finishes a request's tracing when the target reports a timeout. It reads the span and the node
 * and cluster contexts stored by ConnectionWriteInterceptor, finishes node and cluster stats, and
 * closes the span tagged "Timeout." with its error flag set. It then marks the target
 * "isTraceFinished" so the response and exception interceptors skip the request. All work happens
 * in onStart; onError and onFinally do nothing.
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

public class ExecutionOnTimeoutInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        if (target instanceof TransformAccess) {
          Boolean isTraceFinished = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(target,
              "isTraceFinished");
          // Only the first of response, exception, timeout or failed write reaches this branch for
          // a given target.
          if (!Boolean.TRUE.equals(isTraceFinished)) {
            SpanEvent span = (SpanEvent) TransformAccessUtils.getFromAndRemoveLopsAttributeMap(
                target, "spanEvent");
            Map<String, Object> nodeContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "nodeContext");
            Map<String, Object> clusterContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "clusterContext");
            String traceId = span != null ? span.getTraceId() : null;
            // Node and cluster stats are only finished here, with no error call, so a timeout
            // shows as an error on the span alone.
            CassandraCollector.onNodeFinallyAsync(nodeContext, traceId);
            CassandraCollector.onClusterFinallyAsync(clusterContext, traceId);
            if (span != null) {
              span.addTag("status", "Timeout.");
              // No Throwable is available for a timeout, so the span is marked failed through its
              // error flag instead of TraceCollector.onError.
              span.setSpanError(true);
              TraceCollector.onFinallySpanEvent(span);
            }
            // Marking the target finished stops a late response or exception from closing the same
            // request again.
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
      String method) {}

  @Override
  public void onFinally(Object target, Object[] arguments, Object result, String clazz,
      String method) {}

}
