package com.rendarel.apm.plugin.coapcalifornium.server.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.coapcalifornium.server.stats.CoapClusterStats;

import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.coap.CoAP;

public class CoapClusterAggregator extends SinglePrimaryKeyAggregator<CoapClusterStats> {

    @Override
    public String getName() {
        return "cluster";
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> originalDataRows) {
        // Returning null means no rows are added or regrouped after harvest.
        return null;
    }

    @Override
    protected String primaryKey() {
        return "clusterId";
    }

    @Override
    protected Class<CoapClusterStats> getValueType() {
        return CoapClusterStats.class;
    }

    @Override
    public void parseParameters(Map<String, String> parameter) {
        // do nothing
    }

    /**
     * Aggregator event on start of a Coap request
     * 
     * @param collectorContext
     * @param envId
     */

    public void onStart(Map<String, Object> collectorContext, String envId) {
        // When disabled, the context is left without "clusterStats", so later cluster calls
        // receive null and do nothing.
        if (!isEnable) {
            return;
        }
        // A null envId skips cluster stats; callers pass "unknown" for an empty id, so only a null
        // reaches here.
        // collectorContext is null when the server aggregator is disabled or has no stats for the
        // key, and then there is nothing to carry the cluster stats to the response side.
        if (envId != null && collectorContext != null) {
            CoapClusterStats stats = getValue(envId);
            collectorContext.put("clusterStats", stats);
        }
    }

    /**
     * Aggregator event on error
     * 
     * @param clusterStats
     * @param responseCode
     */

    public void onError(CoapClusterStats clusterStats, CoAP.ResponseCode responseCode) {
        if (!isEnable) {
            return;
        }
        if (clusterStats != null) {
            clusterStats.onError(responseCode);
        }
    }

    /**
     * Aggregator event on finally of a Coap request
     * 
     * @param clusterStats
     * @param startTime
     */

    public void onFinally(CoapClusterStats clusterStats, Long startTime) {
        if (!isEnable) {
            return;
        }
        // Both values come from the request-side context; if either is missing, no duration is
        // recorded.
        if (clusterStats != null && startTime != null) {
            long endTime = System.nanoTime();
            // Durations are in nanoseconds, since startTime also comes from System.nanoTime via
            // CoapStats.onStart.
            clusterStats.onFinally(endTime - startTime);
        }
    }
    
}
