/*
 * Reports descriptive data about the MongoDB clusters held in ClusterObjectHolder, not accumulated
 * counters. Each harvest rebuilds one row per cluster object with its numeric clusterId and its
 * hosts. Objects whose clusterId attribute is still unset, or that lack AttributeAccess and
 * TransformAccess, are skipped. getStatus finds one cluster by scanning the same rows, while
 * afterHarvest, parseParameters and clear do nothing.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.mongodb.ClusterObjectHolder;
import com.mongodb.connection.ClusterId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MongoClusterInfoAggregator extends AbstractAggregator {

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
    return "clusterInfo";
  }

  @Override
  public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
    // The requested id is a string and is compared with the string form that buildRow stores; for
    // example, "3" matches an id of 3.
    String clusterId = primaryKeyMap.get("clusterId");
    if (clusterId == null) {
      return null;
    }
    // Iterating a CopyOnWriteArrayList walks a snapshot, so clusters added during the scan are not
    // seen and no ConcurrentModificationException occurs.
    CopyOnWriteArrayList<Object> clusterList = ClusterObjectHolder.getClusterList();
    for (Object o : clusterList) {
      MonitorDataRow row = buildRow(o);
      if (row != null && clusterId.equals(row.get("clusterId"))) {
        return row;
      }
    }
    return null;
  }

  private MonitorDataRow buildRow(Object cluster) {
    // The Integer cast throws if the attribute map holds another type under "clusterId".
    Integer id = (Integer) TransformAccessUtils.getFromLopsAttributeMap(cluster, "clusterId");
    if (id == null) {// clusterId属性尚未设置时为null
      return null;
    }
    if ((cluster instanceof TransformAccess) && (cluster instanceof AttributeAccess)) {
      MonitorDataRow row = new MonitorDataRow();
      // The first element of getLopsFileds is cast to the driver's ClusterId, which is used to
      // look up the hosts.
      ClusterId clusterId = (ClusterId) ((AttributeAccess) cluster).getLopsFileds()[0];
      row.add("clusterId", String.valueOf(id));
      row.add("hosts", ClusterObjectHolder.getHostsByMongoClusterId(clusterId));
      return row;
    }
    return null;
  }

  @Override
  public void clear() {
  }

  @Override
  public List<MonitorDataRow> getAllStatus() {
    List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
    CopyOnWriteArrayList<Object> clusterList = ClusterObjectHolder.getClusterList();
    for (Object cluster : clusterList) {
      MonitorDataRow row = buildRow(cluster);
      if (row != null) {
        result.add(row);
      }
    }
    return result;
  }

}
