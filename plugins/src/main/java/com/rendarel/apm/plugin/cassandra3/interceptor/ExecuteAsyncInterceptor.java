/*
 * Traces an asynchronous CQL statement execution. onStart opens a span, builds a truncated
 * original CQL and a parsed form, starts query stats keyed by the parsed form, tags the span, and
 * leaves the stats context in CassandraContext.CONTEXT_LOCAL. onFinally, on the same thread, takes
 * and clears that context and registers a callback on the returned ResultSetFuture. The callback
 * counts fetched rows and closes the stats and span; on failure it records the exception first.
 * onError does nothing, so failures arrive only through the future.
 */
package com.rendarel.apm.plugin.cassandra3.interceptor;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Statement;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.cassandra3.CassandraContext;
import com.rendarel.apm.plugin.cassandra3.CassandraStatsConfig;
import com.rendarel.apm.plugin.cassandra3.CassandraUtils;
import com.rendarel.apm.plugin.cassandra3.collector.CassandraCollector;

import java.util.Map;
import java.util.concurrent.Executor;

public class ExecuteAsyncInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] arguments, String clazz, String method) {
    try {
      if (CassandraCollector.INSTANCE.isEnable()) {
        SpanEvent span = TraceCollector.onStart(clazz, method, "Cassandra");
        Statement statement = (Statement) arguments[0];
        // The original text is truncated before it is parsed. The parsed form keys the stats and
        // the "cql" tag. The original goes into a tag only when
        // CassandraStatsConfig.isParseOriginalCql() is true.
        String originalCql = CassandraUtils.getOriginalCqlQueryTruncated(statement);
        String cql = CassandraUtils.getParsedCqlQuery(originalCql);
        Map<String, Object> context = CassandraCollector.onStartAsync(cql);
        if (span != null) {
          // A statement with no keyspace set returns null here, and then the tag is skipped.
          String keyspace = statement.getKeyspace();
          if (keyspace != null) {
            span.addTag("keyspace", keyspace);
          }
          span.addTag("cql", cql);
          if (CassandraStatsConfig.isParseOriginalCql()) {
            span.addTag("originalCql", originalCql);
          }
        }
        // The context reaches onFinally through the shared CassandraContext.CONTEXT_LOCAL, which
        // onFinally clears right after reading it.
        CassandraContext.CONTEXT_LOCAL.set(context);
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
        ResultSetFuture future = (ResultSetFuture) result;
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> context = CassandraContext.CONTEXT_LOCAL.get();
        CassandraContext.CONTEXT_LOCAL.remove();
        // With no future there is nothing to attach a callback to, so the span is finished
        // directly below.
        if (future != null) {
          addExecutionCallback(future, spanEvent, context);
        }
        // The span leaves the thread's trace stack here and is finished later in the callback,
        // or right here when no future was returned.
        TraceCollector.onFinally(false);
        if (future == null && spanEvent != null) {
          TraceCollector.onFinallySpanEvent(spanEvent);
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  private void addExecutionCallback(ResultSetFuture future, final SpanEvent spanEvent,
      final Map<String, Object> context) {
    // A direct executor runs the callback on the thread that completes the future, or inline if
    // the future is already done.
    Futures.addCallback(future, new FutureCallback<ResultSet>() {
      @Override
      public void onSuccess(ResultSet result) {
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

  private void executeOnSuccess(ResultSet resultSet, SpanEvent spanEvent,
      Map<String, Object> context) {
    // The fetched row count is added to the query stats before they are finished, so it counts
    // toward this sample. It is also tagged as text; for example, 25 rows gives "25".
    int queryRowCount = CassandraUtils.getFetchedCount(resultSet);
    CassandraCollector.incrementQueryCountAsync(context,queryRowCount);
    String traceId = spanEvent == null ? null : spanEvent.getTraceId();
    CassandraCollector.onFinallyAsync(context, traceId);
    if (spanEvent != null) {
      spanEvent.addTag("queryRowCount", String.valueOf(queryRowCount));
      TraceCollector.onFinallySpanEvent(spanEvent);
    }
  }

  private void executeOnFailure(Throwable t, SpanEvent spanEvent, Map<String, Object> context) {
    String traceId = spanEvent == null ? null : spanEvent.getTraceId();
    CassandraCollector.onException(t);
    // onFinallyAsync receives the map that onErrorAsync returns, not the original reference.
    context = CassandraCollector.onErrorAsync(context, traceId);
    CassandraCollector.onFinallyAsync(context, traceId);
    if (spanEvent != null) {
      // The error is attached before the span is finished, so the span is emitted already marked
      // as failed.
      TraceCollector.onError(spanEvent, t);
      TraceCollector.onFinallySpanEvent(spanEvent);
    }
  }

}
