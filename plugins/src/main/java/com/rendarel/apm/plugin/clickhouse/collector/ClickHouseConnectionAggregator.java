/*
 * Extends the generic JDBC connection aggregator. At start it attaches ClickHouse cluster URLs to
 * the connection context. At finish it times the call and reports it to the transaction collector,
 * using those URLs as the target.
 */
package com.rendarel.apm.plugin.clickhouse.collector;

import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcConnectionAggregator;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.Map;

public class ClickHouseConnectionAggregator extends JdbcConnectionAggregator 
{
    protected static final String TAG_CLUSTER_URLS = "cnclusterurls";
    
    public ConnectionStats onConnectionStart(Integer connectionId, String clusterUrls)
    {
        ConnectionStats res = super.onConnectionStart(connectionId);
        
        // Null URLs are not stored, so the context entry stays unset.
        Map<String, Object> map = getContextMap();
        if(clusterUrls != null){
            map.put(TAG_CLUSTER_URLS, clusterUrls);
        }
        
        return res;
    }
    
    @Override
    public void onFinally(String sql, int updatedCount, int readRowCount, String collectorName)
    {
        if (!isEnable)
        {
            return ;
        }

        Map<String, Object> map = getContextMap();
        Long t = (Long)getContextValue(map, "cnstart");
        // No start time means no matching start was recorded, so nothing is reported and the
        // context is left as is.
        if (t == null) {
            return ;
        }

        ConnectionStats stat = (ConnectionStats)getContextValue(map, "cnstats");
        Boolean hasError = (Boolean)getContextValue(map, "error");
        Integer connectionId = (Integer)getContextValue(map, "cnid");
        String connectionString = (String)getContextValue(map, TAG_CLUSTER_URLS);
        // fall back to the registered target when no cluster urls were recorded
        if (connectionId != null && connectionString == null) {
            connectionString = Helper.CONNECTION_TARGET_MAP.getResource(connectionId);
        }
        if (hasError == null) {
            hasError = false;
        }

        // Elapsed nanoseconds since the stored start value.
        long timeUsed = System.nanoTime() - t;
        if (stat != null)
        {
            stat.onFinally(timeUsed, sql, updatedCount, readRowCount);
        }
        TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()), connectionString, TransactionCollector.getTxName(), collectorName);
        // Clearing the context after reporting keeps these values from being read by a later call.
        clearThreadLocal();
    }
}
