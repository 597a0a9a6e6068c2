/*
 * Keeps one CassandraStats per node address and brackets each asynchronous operation on a node.
 * onStartAsync returns a context map holding that node's stats and a start timestamp. onErrorAsync
 * and onFinallyAsync read the same map back to record an error or the elapsed time, so callers
 * must carry the map from start to finish. When the aggregator is disabled, each of these methods
 * returns before touching any stats.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CassandraNodeAggregator extends SinglePrimaryKeyAggregator<CassandraStats> {

  @Override
  public void parseParameters(Map<String, String> parameters) {
  }

  public Map<String, Object> onStartAsync(String node) {
    Map<String, Object> map = new HashMap<String, Object>();
    // A disabled aggregator, or one with no stats for the node, gives an empty map, so the later
    // calls find no "stats" entry and do nothing.
    if (!isEnable) {
      return map;
    }
    CassandraStats stats = getValue(node);
    if (stats != null) {
      map.put("startTime", stats.onStart());
      map.put("stats", stats);
    }
    return map;
  }

  public Map<String, Object> onErrorAsync(Map<String, Object> context, String traceId) {
    if (!isEnable) {
      return context;
    }

    CassandraStats stats = (CassandraStats) context.get("stats");
    if (stats != null) {
      stats.onError(traceId);
    }
    return context;
  }

  public void onFinallyAsync(Map<String, Object> context, String traceId) {
    if (!isEnable) {
      return;
    }

    CassandraStats stats = (CassandraStats) context.get("stats");
    Long startTime = (Long) context.get("startTime");
    if (stats != null && startTime != null) {
      // The elapsed time is System.nanoTime() minus the stored start. When onFinally returns true,
      // this call's trace id becomes the node's slow trace id.
      if (stats.onFinally(System.nanoTime() - startTime)) {
        stats.setSlowTraceId(traceId);
      }
    }
  }

  @Override
  public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> sqlrows) {
    return null;
  }

  @Override
  protected Class<CassandraStats> getValueType() {
    return CassandraStats.class;
  }

  @Override
  protected String primaryKey() {
    return "node";
  }

  @Override
  public String getName() {
    return "node";
  }
}
