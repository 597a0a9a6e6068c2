/*
 * Extends the default server-node aggregation by reporting each finished RPC as a transaction. The
 * transaction is labelled with the cluster id derived from the thread's HBase connection.
 */
package com.rendarel.apm.plugin.hbase.collector;

import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeAggregator;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.hbase.HBaseContext;
import com.rendarel.apm.plugin.hbase.HBaseUtils;

import java.util.Map;

import org.apache.hadoop.hbase.client.ClusterConnection;

public class HBaseServerNodeAggregator extends DefaultServerNodeAggregator {

    @Override
    public Map<String, Object> onFinally() {
        Map<String, Object> res = super.onFinally();

        // Both keys come from the map returned by super.onFinally; a missing error flag counts as
        // no error.
        Long timeUsed = (Long) res.get("serverAddrTimeUsed");
        Boolean hasError = (Boolean) res.get("serverAddrErr");

        if (hasError == null) {
            hasError = false;
        }
        // A transaction is reported only when the parent produced a timing. The label uses the
        // derived cluster id exactly as returned.
        if ((timeUsed != null)) {
            ClusterConnection connection = HBaseContext.CONNECTION_LOCAL.get();
            String clusterId = HBaseUtils.getClusterIdFromConnection(connection);
            TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()),
                    "HBase:" + clusterId, TransactionCollector.getTxName(), "HBase");
        }

        return res;
    }
}
