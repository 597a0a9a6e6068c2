/*
 * Times the borrowing of a connection from a Cassandra host pool. onStart opens a span tagged with
 * the host, starts connection stats for that host and parks the stats context in a thread-local.
 * onFinally, on the same thread, takes that context, attaches a callback to the returned future
 * and pops the span off the thread's trace stack. The callback records connection time and errors
 * and sends or finishes the span. onError does nothing, so failures are seen only through the
 * future.
 */
package com.rendarel.apm.plugin.cassandra3.interceptor;

import com.datastax.driver.core.Host;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.cassandra3.CassandraUtils;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;
import com.rendarel.apm.plugin.cassandra3.collector.CassandraCollector;

import java.util.Map;
import java.util.concurrent.Executor;

public class BorrowConnectionInterceptor implements Interceptor {

  /**
   * Carries the context from onStart to onFinally of one call on one thread. onFinally removes it
   * so the next call on a pooled thread does not see stale data.
   */
  public final ThreadLocal<Map<String, Object>> connectionContextLocal =
      new ThreadLocal<Map<String, Object>>();

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        SpanEvent span = TraceCollector.onStart(clazz, method, "Cassandra");
        AttributeAccess attributeAccess = (AttributeAccess) target;
        // The first hidden field of the target is read as the pool's Host. Its string form, after
        // withPrefixSlashRemoved, serves both as the span tag and as the key for connection stats.
        Host host = (Host) attributeAccess.getLopsFileds()[0];
        String hostAddress = CassandraUtils.withPrefixSlashRemoved(host.toString());
        if (span != null) {
          span.addTag("host", hostAddress);
        }
        Map<String, Object> context = CassandraCollector.onConnectionStartAsync(hostAddress);
        connectionContextLocal.set(context);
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
      String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        // A result that is not a ListenableFuture throws ClassCastException, which is caught and
        // logged below, so no callback is attached.
        ListenableFuture future = (ListenableFuture) result;
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> context = connectionContextLocal.get();
        connectionContextLocal.remove();
        addExecutionCallback(future, spanEvent, context);
        // The callback is registered before the span leaves the trace stack. If the future is
        // already done, Guava runs the callback inline during addCallback, so the callback
        // completes before this line.
        TraceCollector.onFinally(false);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  private void addExecutionCallback(ListenableFuture future,
      final SpanEvent spanEvent, final Map<String, Object> context) {
    // The executor runs each callback directly on the thread that completes the future, or on the
    // registering thread if the future is already done. Callback work therefore runs on driver
    // threads and must stay short.
    Futures.addCallback(future, new FutureCallback<Object>() {
      @Override
      public void onSuccess(Object result) {
        executeOnSuccess(result, spanEvent, context);
      }

      @Override
      public void onFailure(Throwable t) {
        executeOnFailure(t, spanEvent, context);
      }
    }, new Executor() {
      @Override
      public void execute(Runnable command) {
        command.run();
      }
    });
  }

  private void executeOnSuccess(Object result, SpanEvent spanEvent, Map<String, Object> context) {
    Long startTime = (Long) context.get("startTime");
    CassandraStats stats = (CassandraStats) context.get("stats");
    String traceId = spanEvent == null ? null : spanEvent.getTraceId();
    CassandraCollector.onConnectionFinallyAsync(startTime, stats, traceId);
    if (spanEvent != null) {
      long nanoTimeUsed = System.nanoTime() - spanEvent.getStartNanoTime();
      // Only a slow enough borrow is sent. For example, with a threshold of 1,000,000 ns, a borrow
      // of 400,000 ns is dropped. The failure path below finishes the span whatever its duration.
      if (nanoTimeUsed >= CassandraCollector.getTimeSpanThreshold()) {
        spanEvent.setTimeUsed(nanoTimeUsed);
        TraceCollector.sendSpanEvent(spanEvent);
      }

    }
  }

  private void executeOnFailure(Throwable t, SpanEvent spanEvent, Map<String, Object> context) {
    Long startTime = (Long) context.get("startTime");
    CassandraStats stats = (CassandraStats) context.get("stats");
    String traceId = spanEvent == null ? null : spanEvent.getTraceId();
    // The exception is counted first, then the error, then the elapsed time, so a failed borrow
    // still contributes its duration to the host's stats.
    CassandraCollector.onException(t);
    CassandraCollector.onConnectionErrorAsync(stats, traceId);
    CassandraCollector.onConnectionFinallyAsync(startTime, stats, traceId);
    if (spanEvent != null) {
      TraceCollector.onError(spanEvent, t);
      TraceCollector.onFinallySpanEvent(spanEvent);
    }
  }

}
