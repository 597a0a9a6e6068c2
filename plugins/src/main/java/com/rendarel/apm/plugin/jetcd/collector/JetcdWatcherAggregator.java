/*
 * Collects per-listener timing and error statistics for watcher callbacks, keyed by a single
 * "listener" key. onStart looks up the stats entry for an identifier, records the start and parks
 * both the entry and the start time in thread-locals. onError and onFinally must then run on the
 * same thread to find them. onFinally measures the elapsed time, may record a slow trace id, and
 * clears both thread-locals.
 */
package com.rendarel.apm.plugin.jetcd.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.stats.JetcdStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JetcdWatcherAggregator extends UrlAggregator<JetcdStats> {
  /**
   * Per-thread hand-off from onStart to onError and onFinally, cleared in onFinally so a reused
   * thread starts its next callback empty.
   */
  private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
  private final ThreadLocal<JetcdStats> statsLocal = new ThreadLocal<JetcdStats>();

  @Override
  public void parseParameters(Map<String, String> parameters) {

  }

  public void onStart(String identifier) {
    if (!isEnable) {
      return;
    }
    JetcdStats stats = getValue(identifier);
    long startTime = stats.onStart();
    statsLocal.set(stats);
    startTimeLocal.set(startTime);
  }

  public void onError(String errorTraceId) {
    if (!isEnable) {
      return;
    }
    JetcdStats stats = statsLocal.get();
    // Null when onStart did not run on this thread or the aggregator was disabled then, so the
    // error is dropped.
    if (stats != null) {
      stats.onError(errorTraceId);
    }
  }

  public void onFinally() {
    if (!isEnable) {
      return;
    }
    JetcdStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    if (stats != null && startTime != null) {
      // Elapsed nanoseconds, e.g. a start of 1,000 and a current nanoTime of 3,501,000 give
      // 3,500,000.
      long timeUsed = System.nanoTime() - startTime;
      // When the stats return true for this duration, the current trace id is stored as the slow
      // trace id.
      if (stats.onFinally(timeUsed)) {
        stats.setSlowTraceId(TraceCollector.getTraceId());
      }
    }
    // Both thread-locals are cleared even when nothing was recorded.
    statsLocal.remove();
    startTimeLocal.remove();
  }

  @Override
  protected Class<JetcdStats> getValueType() {
    return JetcdStats.class;
  }

  @Override
  protected List<String> primaryKey() {
    // One key, matching primaryKeyLength and getUrlKey.
    return Arrays.asList("listener");
  }

  @Override
  protected int primaryKeyLength() {
    return 1;
  }

  @Override
  public String getUrlKey() {
    return "listener";
  }

  @Override
  public String getName() {
    return "watcher";
  }
}
