package com.rendarel.apm.plugin.hbase.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;
import com.rendarel.apm.plugin.hbase.HBaseUtils;

import org.apache.hadoop.hbase.client.ClusterConnection;

/**
 * The RPC calls to one cluster: their count, errors, times and time ranges, with one slow and one
 * error trace id a period, and the region servers that the first connection to it has cached and
 * the ZooKeeper quorum it reads.
 */
public class HBaseClusterStats extends DefaultServerNodeStats {

    /**
     * Volatile, so a connection set on one thread is seen by the thread that harvests.
     */
    private volatile ClusterConnection connection;

    public ClusterConnection getConnection() {
        return connection;
    }

    public void setConnection(ClusterConnection connection) {
        this.connection = connection;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // Until a connection is set, rows go out without cachedNodes and zkAddresses.
        if (row != null && connection != null) {
            row.put("cachedNodes", HBaseUtils.getCachedNodesFromConnection(connection));
            row.put("zkAddresses", HBaseUtils.getZkAddressesFromConnection(connection));
        }
        return row;
    }
}
