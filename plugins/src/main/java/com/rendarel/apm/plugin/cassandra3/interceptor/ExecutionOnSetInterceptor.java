/*
 * Finishes a request's tracing when a response is set on the target. It reads the span and the
 * node and cluster contexts that ConnectionWriteInterceptor stores, finishes node and cluster
 * stats, tags the span "Response received." and closes it. It then marks the target
 * "isTraceFinished" so the exception and timeout interceptors skip the same request. All work
 * happens in onStart; onError and onFinally do nothing.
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

public class ExecutionOnSetInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        if (target instanceof TransformAccess) {
          Boolean isTraceFinished = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(target,
              "isTraceFinished");
          // A target already finished by a failed write, an exception or a timeout is skipped, so
          // its stats are not counted twice.
          if (!Boolean.TRUE.equals(isTraceFinished)) {
            // Removing the span from the attribute map keeps any later interceptor from closing it
            // again.
            SpanEvent span = (SpanEvent) TransformAccessUtils.getFromAndRemoveLopsAttributeMap(
                target, "spanEvent");
            Map<String, Object> nodeContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "nodeContext");
            Map<String, Object> clusterContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(target,
                    "clusterContext");
            String traceId = span != null ? span.getTraceId() : null;
            // A response counts only as a completed request; no error is recorded in node or
            // cluster stats.
            CassandraCollector.onNodeFinallyAsync(nodeContext, traceId);
            CassandraCollector.onClusterFinallyAsync(clusterContext, traceId);
            if (span != null) {
              span.addTag("status", "Response received.");
              TraceCollector.onFinallySpanEvent(span);
            }
            // The flag is written even when no span was stored, so the stats are still finished
            // only once.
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
