/*
 * Gathers MongoDB client statistics per namespace and command, using per-thread state to tie the
 * calls of one operation together. onStart fetches the stats entry for the key pair and stores it,
 * with its start time, in thread locals. The increment methods and onError then act on that stored
 * entry, and onFinally records the elapsed time and clears the thread locals. Calls on a thread
 * are expected in the order onStart, any increments or onError, then onFinally. afterHarvest folds
 * every harvested row into one summed "total" row.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.mongodb.MongoStatsConfig;
import com.rendarel.apm.plugin.mongodb.stats.MongoClientStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoClientAggregator extends MultiPrimaryKeyAggregator<MongoClientStats> {

  private static final String NAMESPACE = "namespace";
  private static final String COMMAND = "command";

  /**
   * Start value returned by the stats entry's onStart. Both it and statsLocal must be set for
   * increments and onFinally to record anything.
   */
  private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
  private final ThreadLocal<MongoClientStats> statsLocal = new ThreadLocal<MongoClientStats>();

  /**
   * Marks that onError ran for the current operation on this thread; onFinally clears it.
   */
  private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

  private static final String MONGO_PARSE_ORIGINAL_COMMAND = "MongoParseOriginalCommand";

  @Override
  public void parseParameters(Map<String, String> parameters) {
    Boolean isParseOriginalCommand = ParameterParseUtil.getBoolean(parameters, MONGO_PARSE_ORIGINAL_COMMAND);
    // A null result leaves the shared MongoStatsConfig setting unchanged.
    if (isParseOriginalCommand != null) {
      MongoStatsConfig.setIsParseOriginalCommand(isParseOriginalCommand);
    }
  }

  public void incrementQueryCount(long count) {
    if (!isEnable) {
      return;
    }
    MongoClientStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    // Without a preceding onStart on this thread, or after onFinally has cleared the state, the
    // count is dropped.
    if (stats == null || startTime == null) {
      return;
    }
    stats.incrementQueryCount(count);
  }

  public void incrementUpdateCount(long count) {
    if (!isEnable) {
      return;
    }
    MongoClientStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    if (stats == null || startTime == null) {
      return;
    }
    stats.incrementUpdateCount(count);
  }

  public void onStart(String namespace, String command) {
    if (!isEnable) {
      return;
    }
    // Looks up the entry by the namespace and command pair, matching the two-part key that
    // primaryKey declares.
    MongoClientStats stats = getValue(namespace, command);
    long startTime = stats.onStart();
    statsLocal.set(stats);
    startTimeLocal.set(startTime);
  }

  public void onError(String errorTraceId) {
    if (!isEnable) {
      return;
    }
    MongoClientStats stats = statsLocal.get();
    // An onError before onStart, or after onFinally, is ignored.
    if (stats == null) {
      return;
    }
    errorLocal.set(Boolean.TRUE);
    stats.onError(errorTraceId);
  }

  public void onFinally() {
    if (!isEnable) {
      return;
    }
    MongoClientStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    if (stats != null && startTime != null) {
      // Elapsed time is the current System.nanoTime minus the value stored by onStart; for
      // example, 1,000,000 and 6,000,000 give 5,000,000.
      long timeUsed = System.nanoTime() - startTime;
      // When the stats entry's onFinally returns true, the current trace id is kept as its slow
      // trace id.
      if (stats.onFinally(timeUsed)) {
        stats.setSlowTraceId(TraceCollector.getTraceId());
      }
    }
    // These removals run even when nothing was recorded, so later increments or onError on this
    // thread are ignored until the next onStart.
    statsLocal.remove();
    startTimeLocal.remove();
    errorLocal.remove();
  }

  @Override
  public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
    Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
    List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
    long totalInvokeCount = 0L;
    long totalQueryCount =0L;
    long totalUpdateCount =0L;
    long totalErrorCount =0L;
    long totalTotalTime =0L;
    // A null or empty list still yields a total row with every field zero.
    if (collected != null && !collected.isEmpty()) {
      for (MonitorDataRow row : collected) {
        // Each value is cast to Long, so a field stored as another type throws ClassCastException.
        Long invokeCount = (Long) row.get("invokeCount");
        Long queryCount = (Long) row.get("queryCount");
        Long updateCount = (Long) row.get("updateCount");
        Long errorCount = (Long) row.get("errorCount");
        Long totalTime = (Long) row.get("totalTime");
        // A missing field counts as zero. For example, rows with invokeCount 3 and 4, where the
        // second lacks queryCount, give invokeCount 7 and a queryCount taken from the first row
        // alone.
        if (invokeCount== null){
          invokeCount = 0L;
        }
        if (queryCount== null){
          queryCount = 0L;
        }
        if (updateCount== null){
          updateCount = 0L;
        }
        if (errorCount== null){
          errorCount = 0L;
        }
        if (totalTime== null){
          totalTime = 0L;
        }
        totalInvokeCount += invokeCount;
        totalQueryCount += queryCount;
        totalUpdateCount += updateCount;
        totalErrorCount += errorCount;
        totalTotalTime += totalTime;
      }
    }
    MonitorDataRow totalRow = new MonitorDataRow();
    totalRow.put("invokeCount", totalInvokeCount);
    totalRow.put("queryCount", totalQueryCount);
    totalRow.put("updateCount", totalUpdateCount);
    totalRow.put("errorCount", totalErrorCount);
    totalRow.put("totalTime", totalTotalTime);
    totalRowList.add(totalRow);
    // The result has the single key "total", which maps to a one-element list.
    res.put("total",totalRowList);
    return res;
  }

  @Override
  protected Class<MongoClientStats> getValueType() {
    return MongoClientStats.class;
  }

  @Override
  protected int primaryKeyLength() {
    // This must match the number of names returned by primaryKey.
    return 2;
  }

  @Override
  protected List<String> primaryKey() {
    return Arrays.asList(NAMESPACE, COMMAND);
  }

  @Override
  public String getName() {
    return "client";
  }

}
