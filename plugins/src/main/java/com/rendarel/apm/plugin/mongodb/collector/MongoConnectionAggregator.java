/*
 * Tracks MongoDB connection activity per host: the timing and errors of an operation, and counts
 * of opened and closed connections split by close reason. onStart stores the host's stats and
 * start time in thread locals, onError adds an error to that stored entry, and onFinally records
 * the elapsed time and clears the state. The open and close hooks act on the host's entry
 * directly, without thread state. The parsed threshold is only stored here and exposed through its
 * getter.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.mongodb.ConnectionCloseReason;
import com.rendarel.apm.plugin.mongodb.stats.MongoConnectionStats;

import java.util.Map;

public class MongoConnectionAggregator extends SinglePrimaryKeyAggregator<MongoConnectionStats> {

  /**
   * Stays 1 unless MongoConnectionTimeSpanThreshold is supplied.
   */
  private int timeSpanThreshold = 1;

  private final ThreadLocal<MongoConnectionStats> statsLocal = new ThreadLocal<MongoConnectionStats>();
  private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

  private static final String TIME_SPAN_THRESHOLD = "MongoConnectionTimeSpanThreshold";
  private static final String HOST = "host";

  @Override
  public void parseParameters(Map<String, String> parameters) {
    Integer timeSpanThreshold = ParameterParseUtil.getInteger(parameters, TIME_SPAN_THRESHOLD);
    // A null result keeps the current threshold.
    if (timeSpanThreshold != null) {
      this.timeSpanThreshold = timeSpanThreshold;
    }
  }

  public int getTimeSpanThreshold() {
    return timeSpanThreshold;
  }

  public void onStart(String host) {
    if (!isEnable) {
      return;
    }
    MongoConnectionStats stats = getValue(host);
    long startTime = stats.onStart();
    statsLocal.set(stats);
    startTimeLocal.set(startTime);
  }

  public void onError() {
    if (!isEnable) {
      return;
    }
    MongoConnectionStats stats = statsLocal.get();
    // An onError without a preceding onStart on this thread is ignored.
    if (stats == null) {
      return;
    }
    stats.incrementErrorCount();
  }

  public void onFinally() {
    if (!isEnable) {
      return;
    }
    MongoConnectionStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    // Without onStart on this thread, nothing is recorded and the thread locals are left as they
    // are.
    if (stats == null || startTime == null) {
      return;
    }
    Long endTime = System.nanoTime();
    // Records the elapsed nanoTime difference; for example, a start of 2,000 and an end of 9,000
    // record 7,000.
    stats.onFinally(endTime - startTime);
    statsLocal.set(null);
    startTimeLocal.set(null);
  }

  public void onConnectionOpen(String host) {
    if (!isEnable) {
      return;
    }
    MongoConnectionStats stats = getValue(host);
    stats.incrementOpenedCount();
  }

  public void onConnectionClose(String host, ConnectionCloseReason reason) {
    if (!isEnable) {
      return;
    }
    MongoConnectionStats stats = getValue(host);
    // Every close is added to the total. The reason only selects which extra counter also goes up.
    stats.incrementClosedCount();
    // Calling equals on the constant means a null reason does not throw. A null or unlisted reason
    // raises only the total closed count.
    if (ConnectionCloseReason.STALE.equals(reason)) {
      stats.incrementStaleClosedCount();
    } else if (ConnectionCloseReason.MAX_LIFE_TIME_EXCEEDED.equals(reason)) {
      stats.incrementLifeClosedCount();
    } else if (ConnectionCloseReason.MAX_IDLE_TIME_EXCEEDED.equals(reason)) {
      stats.incrementIdleClosedCount();
    } else if (ConnectionCloseReason.ERROR.equals(reason)) {
      stats.incrementErrorClosedCount();
    } else if (ConnectionCloseReason.POOL_CLOSED.equals(reason)) {
      stats.incrementPoolClosedClosedCount();
    } 
  }

  @Override
  protected Class<MongoConnectionStats> getValueType() {
    return MongoConnectionStats.class;
  }

  @Override
  public String getName() {
    return "connection";
  }

  @Override
  protected String primaryKey() {
    return HOST;
  }

}
