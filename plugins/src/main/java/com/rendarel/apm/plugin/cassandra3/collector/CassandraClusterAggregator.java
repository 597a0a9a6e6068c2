/*
 * Tracks per-cluster call statistics as three steps around each call: onStartAsync opens a context
 * map holding the start time, the stats entry and the cluster string, onErrorAsync marks that map
 * as failed, and onFinallyAsync closes it, recording elapsed time on the stats entry and a
 * transaction for the cluster. The same map must be passed through all three. When the aggregator
 * is disabled or no stats entry exists, the map stays empty and the later steps do nothing.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.cassandra3.CassandraContext;
import com.rendarel.apm.plugin.cassandra3.CollectorNames;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cassandra节点集群的监控，目前没有对应的集群id，所以用集群节点的字符串作为主键值
 *
 */
public class CassandraClusterAggregator extends SinglePrimaryKeyAggregator<CassandraStats> {

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    public Map<String, Object> onStartAsync(String cluster) {
        Map<String, Object> map = new HashMap<>();
        if (!isEnable) {
            return map;
        }
        CassandraStats stats = getValue(cluster);
        if (stats != null) {
            // The start value is later subtracted from System.nanoTime, so onStart must return a
            // nanosecond timestamp on that clock.
            map.put(CassandraContext.START_TIME, (Long) stats.onStart());
            map.put(CassandraContext.STATS, stats);
            map.put(CassandraContext.CLUSTER, cluster);
        }
        return map;
    }

    public Map<String, Object> onErrorAsync(Map<String, Object> context, String traceId) {
        if (!isEnable) {
            return context;
        }
        CassandraStats stats = (CassandraStats) context.get(CassandraContext.STATS);
        if (stats != null) {
            stats.onError(traceId);
            // Recorded so onFinallyAsync can report the transaction as failed.
            context.put(CassandraContext.HAS_ERROR, Boolean.TRUE);
        }
        return context;
    }

    public void onFinallyAsync(Map<String, Object> context, String traceId) {
        if (!isEnable) {
            return;
        }
        CassandraStats stats = (CassandraStats) context.get(CassandraContext.STATS);
        Long startTime = (Long) context.get(CassandraContext.START_TIME);
        boolean hasError = Boolean.TRUE.equals(context.get(CassandraContext.HAS_ERROR));
        String cluster = (String) context.get(CassandraContext.CLUSTER);

        if (stats != null && startTime != null) {

            Long timeUsed = Long.valueOf(System.nanoTime() - startTime.longValue());
            // onFinally returning true flags the call as slow, and only then is this trace id
            // kept.
            if (stats.onFinally(timeUsed.longValue())) {
                stats.setSlowTraceId(traceId);
            }

            // The transaction name joins a prefix with the cluster string, e.g. cluster "a,b"
            // gives "Cassandra:a,b".
            TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()),
                    "Cassandra:" + cluster, TransactionCollector.getTxName(), CollectorNames.CASSANDRA);
        }
    }

    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    @Override
    protected Class<CassandraStats> getValueType() {
        return CassandraStats.class;
    }

    @Override
    protected String primaryKey() {
        return CassandraContext.NODES;
    }

    @Override
    public String getName() {
        return CollectorNames.CASSANDRA_CLUSTER;
    }
}
