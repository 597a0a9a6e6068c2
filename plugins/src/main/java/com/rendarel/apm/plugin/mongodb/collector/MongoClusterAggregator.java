/*
 * Records MongoDB operation statistics per cluster node string and reports each finished operation
 * as a transaction. onStart looks up the stats for the node string and stores it, its start time
 * and the node string in thread locals. onError marks the error both on the stats and in
 * errorLocal. onFinally records the elapsed time, passes the time, the error flag and the node
 * string to TransactionCollector, and then resets the stats, time and error thread locals.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.mongodb.stats.MongoClusterStats;

import java.util.Map;

public class MongoClusterAggregator extends SinglePrimaryKeyAggregator<MongoClusterStats> {

  public static final String NODES = "nodes";

  private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
  private final ThreadLocal<MongoClusterStats> statsLocal = new ThreadLocal<MongoClusterStats>();

  private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

  // 当前调用的集群节点
  private final ThreadLocal<String> nodesLocal = new ThreadLocal<String>();

  @Override
  public void parseParameters(Map<String, String> parameters) {
  }

  public void onStart(String clusterNodes) {
    if (!isEnable) {
      return;
    }
    // The node string is the single primary key, whose name is given by NODES.
    MongoClusterStats stats = getValue(clusterNodes);
    long startTime = stats.onStart();
    statsLocal.set(stats);
    startTimeLocal.set(startTime);
    nodesLocal.set(clusterNodes);
  }

  public void onError(String errorTraceId) {
    if (!isEnable) {
      return;
    }
    MongoClusterStats stats = statsLocal.get();
    if (stats == null) {
      return;
    }
    stats.onError(errorTraceId);
    errorLocal.set(Boolean.TRUE);
  }

  public void onFinally() {
    if (!isEnable) {
      return;
    }
    MongoClusterStats stats = statsLocal.get();
    Long startTime = startTimeLocal.get();
    // 设置当前事务是否有错误信息
    Boolean error = errorLocal.get();
    // When onError did not run on this thread, the transaction is reported as error-free.
    if(error == null) {
        error = Boolean.FALSE;
      }
    if (stats != null && startTime != null) {
      long timeUsed = System.nanoTime() - startTime;
      // When the stats entry's onFinally returns true, the current trace id is stored as its slow
      // trace id.
      if (stats.onFinally(timeUsed)) {
        stats.setSlowTraceId(TraceCollector.getTraceId());
      }
      // 设置上报事务数据
      String nodes = nodesLocal.get();

      // A transaction is reported only when onStart ran on this thread. Its target text is
      // "MongoDB:" followed by the node string saved by onStart.
      TransactionCollector.collect(timeUsed,
          error,
          String.valueOf(IdentityConfigManager.getEnvId()),
          "MongoDB:" + nodes,
          TransactionCollector.getTxName(),
          "MongoDb");
    }
    // After this reset, a later onFinally without a new onStart records nothing.
    statsLocal.set(null);
    startTimeLocal.set(null);
    errorLocal.set(null);

  }

  @Override
  protected Class<MongoClusterStats> getValueType() {
    return MongoClusterStats.class;
  }

  @Override
  public String getName() {
    return "cluster";
  }

  @Override
  protected String primaryKey() {
    return NODES;
  }

}
