/*
 * Aggregates timing and error statistics for each Dubbo cluster, keyed by a single primary key
 * named "cluster". A finished call is reported through onComplete with its System.nanoTime() start
 * value, and a failure through onError. Both map a blank cluster id to the default id, look up
 * that cluster's stats, and skip the update when no stats come back or startTime is not positive.
 * getStatus reads the current snapshot for one cluster, and parseParameters passes range settings
 * to every stats object already held.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.exception.ApmRuntimeException;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * DUBBO cluster信息的聚合，自行增加maxRange的配置
 */
public class DubboClusterAggregator extends SinglePrimaryKeyAggregator<DubboClusterStats> {

    private static final String MODEL_NAME_CLUSTER = "cluster";

    private static final String DUBBO_AGGREGATE_KEY_CLUSTER = "cluster";

    private static final String DEFAULT_CLUSTER_ID = "user";

    private static final String DEFAULT_CLUSTER_NAME = "user";

    private static ThreadLocal<DubboClusterStats> statsLocal = new ThreadLocal<DubboClusterStats>();

    private static ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();

    private static ThreadLocal<String> pkLocal = new ThreadLocal<String>();

    @Override
    protected String primaryKey() {
        return DUBBO_AGGREGATE_KEY_CLUSTER;
    }

    @Override
    protected Class<DubboClusterStats> getValueType() {
        return DubboClusterStats.class;
    }

    @Override
    protected String defaultKey() {
        return "default_key_sys";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // Only stats objects present when this loop runs receive the new ranges.
        for (DubboClusterStats stats : valueStats.values()) {
            stats.parseRange(parameters);
        }
    }

    @Override
    public String getName() {
        return MODEL_NAME_CLUSTER;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        // No derived rows follow a harvest, and callers get null rather than an empty map.
        return null;
    }

    public void onError(Throwable th, long startTime, String clusterId) {
        if (StringUtils.isBlank(clusterId)) {
            clusterId = DEFAULT_CLUSTER_ID;
        }
        DubboClusterStats stat = (DubboClusterStats) getValue(clusterId);
        if (stat != null && startTime > 0) {
            stat.onThrowable(th);
        }
    }

    public void onComplete(long startTime, String clusterId) {
        if (!isEnable) {
            return;
        }
        if (StringUtils.isBlank(clusterId)) {
            clusterId = DEFAULT_CLUSTER_ID;
        }
        DubboClusterStats stat = (DubboClusterStats) getValue(clusterId);
        if (stat != null && startTime > 0) {
            // Elapsed time is in nanoseconds, so startTime must come from System.nanoTime(); a
            // start of 1000 and a current reading of 5000 records 4000 ns.
            stat.onFinally(System.nanoTime() - startTime);
        }
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        MonitorDataRow result = null;
        String cluster = primaryKeyMap.get(DUBBO_AGGREGATE_KEY_CLUSTER);
        if (cluster == null) {
            // A missing key is treated as a caller error, while an unknown cluster only yields
            // null below.
            throw new ApmRuntimeException("get status by primary key,but cluster is null");
        }

        DubboClusterStats consumerClusterStats = (DubboClusterStats) getValue(cluster);
        if (null != consumerClusterStats) {
            result = consumerClusterStats.getStatus();
            // The cluster id is written into the snapshot so the row names its own key.
            result.put(DUBBO_AGGREGATE_KEY_CLUSTER, cluster);
        }

        return result;
    }

}
