/*
 * Measures a request written on a Cassandra connection, per node and per cluster. onStart acts
 * only when the first argument is a TransformAccess. It opens a span, starts node stats and
 * cluster stats, and stores the span and both contexts on that object as "spanEvent",
 * "nodeContext" and "clusterContext", so the ExecutionOn* interceptors can finish them later. If
 * the write throws, onError records the error and flags the thread. onFinally then finishes stats
 * and span at once and marks the object "isTraceFinished". Without an error, onFinally only pops
 * the span from the trace stack.
 */
package com.rendarel.apm.plugin.cassandra3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.cassandra3.CassandraUtils;
import com.rendarel.apm.plugin.cassandra3.HostToClusterMapper;
import com.rendarel.apm.plugin.cassandra3.collector.CassandraCollector;

import java.util.Map;

public class ConnectionWriteInterceptor implements Interceptor {

  /**
   * Set by onError and read by onFinally of the same call. It is removed in onFinally so a later
   * call on this thread starts unflagged.
   */
  private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        Object responseCallback = arguments[0];

        if (responseCallback instanceof TransformAccess) {
          SpanEvent span =
              TraceCollector.onStart(clazz, method, "Cassandra");
          // The connection address keys the node stats. Through HostToClusterMapper, the same
          // address also picks the cluster whose stats are started.
          String host = CassandraUtils.getConnectionAddress(target);
          Map<String, Object> nodeContext = CassandraCollector.onNodeStartAsync(host);
          Map<String, Object> clusterContext =
              CassandraCollector.onClusterStartAsync(HostToClusterMapper.get(host));
          if (span != null) {
            span.addTag("host", host);
            // The span is stored only when one was opened. The ExecutionOn* interceptors take it
            // back with getFromAndRemove, so at most one of them can finish it.
            TransformAccessUtils.saveToLopsAttributeMap(responseCallback,
                "spanEvent", span);
          }
          TransformAccessUtils.saveToLopsAttributeMap(responseCallback,
              "nodeContext", nodeContext);
          TransformAccessUtils.saveToLopsAttributeMap(responseCallback,
              "clusterContext", clusterContext);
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
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        String traceId = null;
        SpanEvent span = TraceCollector.getSpanEvent();
        if (span != null) {
          traceId = span.getTraceId();
          // The span is still on the thread's trace stack here, because onFinally has not run yet,
          // so onError(throwable) applies to it.
          TraceCollector.onError(throwable);
        }
        Object responseCallback = arguments[0];
        if (responseCallback instanceof TransformAccess) {
          Map<String, Object> nodeContext =
              (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(responseCallback,
                  "nodeContext");
          Map<String, Object> clusterContext =
              (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(responseCallback,
                  "clusterContext");
          CassandraCollector.onNodeErrorAsync(nodeContext, traceId);
          CassandraCollector.onClusterErrorAsync(clusterContext, traceId);
        }

        // The flag is set even when the argument is not a TransformAccess; onFinally clears it in
        // every case.
        hasErrorLocal.set(Boolean.TRUE);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  @Override
  public void onFinally(Object target, Object[] arguments, Object result, String clazz,
      String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        boolean isFailed = Boolean.TRUE.equals(hasErrorLocal.get());
        Object responseCallback = arguments[0];
        // The span is popped only under the same instanceof test that onStart used to open it,
        // which keeps the trace stack balanced.
        SpanEvent span =
            responseCallback instanceof TransformAccess ? TraceCollector.onFinally(false) : null;
        if (isFailed) {
          if (responseCallback instanceof TransformAccess) {
            Map<String, Object> nodeContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(responseCallback,
                    "nodeContext");
            Map<String, Object> clusterContext =
                (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(responseCallback,
                    "clusterContext");
            String traceId = span != null ? span.getTraceId() : null;
            // On a failed write, stats are finished here on the writing thread. The
            // "isTraceFinished" flag below makes the ExecutionOn* interceptors skip a second
            // finish for this request.
            CassandraCollector.onNodeFinallyAsync(nodeContext, traceId);
            CassandraCollector.onClusterFinallyAsync(clusterContext, traceId);
          }
          if (span != null) {
            TraceCollector.onFinallySpanEvent(span);
          }
          TransformAccessUtils.saveToLopsAttributeMap(responseCallback,
              "isTraceFinished", Boolean.TRUE);
        }
        hasErrorLocal.remove();
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
