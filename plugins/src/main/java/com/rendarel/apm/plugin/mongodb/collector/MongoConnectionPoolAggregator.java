/*
 * Reports the settings and live occupancy of each MongoDB connection pool held in
 * ConnectionPoolHolder, one row per server. buildRow reads the pool's settings and its
 * ConcurrentPool from the array returned by getLopsFileds. It turns them into a row with the
 * server address, the size limits, the time limits in milliseconds, and the available and in-use
 * counts. harvest and getAllStatus return every row, and getStatus scans the same rows for one
 * host.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.mongodb.ConnectionPoolHolder;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerId;
import com.mongodb.internal.connection.ConcurrentPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MongoConnectionPoolAggregator extends AbstractAggregator {

  @Override
  public List<MonitorDataRow> harvest() {
    return getAllStatus();
  }

  @Override
  public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
    // No derived rows are produced after a harvest.
    return null;
  }

  @Override
  public void parseParameters(Map<String, String> parameters) {
  }

  @Override
  public String getName() {
    return "connectionPool";
  }

  @Override
  public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
    String host = primaryKeyMap.get("host");
    // A request without a host key matches nothing.
    if (host == null) {
      return null;
    }
    for (Map.Entry<ServerId, Object> entry : ConnectionPoolHolder.entrySet()) {
      MonitorDataRow row = buildRow(entry.getKey(), entry.getValue());
      if (row != null && host.equals(row.get("host"))) {
        return row;
      }
    }
    return null;
  }
  
  private MonitorDataRow buildRow(ServerId serverId, Object pool) {
    if (pool instanceof AttributeAccess) {
      // Index 1 of getLopsFileds must hold ConnectionPoolSettings and index 2 a ConcurrentPool,
      // otherwise the casts throw.
      ConnectionPoolSettings settings = (ConnectionPoolSettings) ((AttributeAccess) pool).getLopsFileds()[1];
      MonitorDataRow row = new MonitorDataRow();
      // This address string is the value getStatus compares with the requested host.
      row.put("host", serverId.getAddress().toString());
      row.add("maxSize", settings.getMaxSize());
      row.add("minSize", settings.getMinSize());
      // Times are converted to milliseconds; for example, a two-minute maximum wait becomes
      // 120000.
      row.add("maxWaitTimeMs", settings.getMaxWaitTime(TimeUnit.MILLISECONDS));
      row.add("maxConnectionLifeTimeMs", settings.getMaxConnectionLifeTime(TimeUnit.MILLISECONDS));
      row.add("maxConnectionIdleTimeMs", settings.getMaxConnectionIdleTime(TimeUnit.MILLISECONDS));
      ConcurrentPool concurrentPool = (ConcurrentPool) ((AttributeAccess) pool).getLopsFileds()[2];
      row.add("availableCount", concurrentPool.getAvailableCount());
      row.add("inUseCount", concurrentPool.getInUseCount());
      return row;
    }
    // A pool object without AttributeAccess yields no row, and both callers skip it.
    return null;
  }

  @Override
  public void clear() {
  }

  @Override
  public List<MonitorDataRow> getAllStatus() {
    List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
    for (Map.Entry<ServerId, Object> entry : ConnectionPoolHolder.entrySet()) {
      MonitorDataRow row = buildRow(entry.getKey(), entry.getValue());
      if (row != null) {
        result.add(row);
      }
    }
    return result;
  }

}
