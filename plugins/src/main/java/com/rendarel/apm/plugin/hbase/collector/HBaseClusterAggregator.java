/*
 * Tracks per-thread RPC timing and errors grouped by HBase cluster id. The id is derived from the
 * connection held in HBaseContext.CONNECTION_LOCAL. onStart fills a single pair of thread-locals,
 * and onError and onFinally act only when onStart managed to set them. A second onStart before
 * onFinally overwrites the first call's state.
 */
package com.rendarel.apm.plugin.hbase.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseContext;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.stats.HBaseClusterStats;

import java.util.Map;

import org.apache.hadoop.hbase.client.ClusterConnection;

public class HBaseClusterAggregator extends SinglePrimaryKeyAggregator<HBaseClusterStats> {
    public static final String CLUSTER_ID = "clusterId";

    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<HBaseClusterStats> statsLocal = new ThreadLocal<HBaseClusterStats>();
    private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();


    @Override
    public void parseParameters(Map<String, String> parameters) {
    }

    public void onStart() {
        if (!isEnable) {
            return;
        }

        ClusterConnection connection = HBaseContext.CONNECTION_LOCAL.get();
        String clusterId = HBaseUtils.getClusterIdFromConnection(connection);
        // A null or "unknown" id leaves the thread-locals unset, so the following onError and
        // onFinally calls on this thread record nothing.
        if ((clusterId != null) && (!clusterId.equals("unknown"))) {
            HBaseClusterStats stats = getValue(clusterId);
            // The first connection seen for a cluster is attached to its stats; later calls leave
            // it unchanged.
            if (stats.getConnection() == null) {
                stats.setConnection(connection);
            }
            long startTime = stats.onStart();
            statsLocal.set(stats);
            startTimeLocal.set(startTime);
        }

    }

    /**
     * Updates the same stats that onStart chose, and only while a call is open.
     */
    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }

        HBaseClusterStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError(errorTraceId);

            errorLocal.set(true);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }

        HBaseClusterStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if ((stats != null) && (startTime != null)) {

            // A true result from stats.onFinally flags the call as slow and stores the current
            // trace id.
            long timeUsed = System.nanoTime() - startTime;
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }

        //释放ThreadLocal变量，避免内存泄露
        statsLocal.set(null);
        // The slots are cleared even when no stats were set, so the next onStart begins from a
        // clean state.
        startTimeLocal.set(null);
        errorLocal.set(null);
    }

    @Override
    protected Class<HBaseClusterStats> getValueType() {
        return HBaseClusterStats.class;
    }

    @Override
    public String getName() {
        return "cluster";
    }

    @Override
    protected String primaryKey() {
        return CLUSTER_ID;
    }
}
