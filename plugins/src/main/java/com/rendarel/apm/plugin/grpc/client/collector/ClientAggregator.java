/*
 * Keeps per-method client call statistics keyed by the full gRPC method name and rolls them up per
 * environment. onStart obtains the ClientStatsBase for a method and returns a context map holding
 * it and its start time. onError and onFinally then update that same stats object. afterHarvest
 * turns the harvested per-method rows into one cluster row per envId.
 */
package com.rendarel.apm.plugin.grpc.client.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.grpc.CollectorNames;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.server.stats.ClientStatsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientAggregator extends SinglePrimaryKeyAggregator<ClientStatsBase> {

    public String getName() {
        return CollectorNames.CLIENT_DETAIL;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> details) {
        // No rows yields null rather than an empty map.
        if (details == null || details.isEmpty()) {
            return null;
        }

        Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> clusters = new ArrayList<MonitorDataRow>();
        Map<String, MonitorDataRow> clusterMap = new HashMap<String, MonitorDataRow>();


        for (MonitorDataRow detailRow : details) {
            String envId = (String) detailRow.get("envId");
            // Rows without an envId are grouped under "unknow".
            if (envId == null) {
                envId = "unknow";
            }

            // clusterMap finds the row for an envId, while clusters keeps first-seen order; e.g.
            // detail rows (env a, invokeCount 3) and (env a, invokeCount 5) produce one row with
            // clusterId a and invokeCount 8.
            MonitorDataRow row = clusterMap.get(envId);
            if (row == null) {
                row = new MonitorDataRow();
                row.put("clusterId", envId);
                clusterMap.put(envId, row);
                clusters.add(row);
            }
            // 按envId累加各计数字段
            setNewCount(row, detailRow, "invokeCount");
            setNewCount(row, detailRow, "totalTime");
            setNewCount(row, detailRow, "errorCount");
        }
        result.put(CollectorNames.CLIENT_CLUSTER, clusters);
        return result;
    }

    @Override
    protected String primaryKey() {
        return "method";
    }

    @Override
    protected Class<ClientStatsBase> getValueType() {
        return ClientStatsBase.class;
    }

    /**
     * Returns null when getValue yields no stats object for the method, and callers must then skip
     * onError and onFinally.
     */
    public Map<String, Object> onStart(String fullMethodName) {
        Map<String, Object> collectorContext = new HashMap<String, Object>();

        ClientStatsBase clientStatsBase = getValue(fullMethodName);
        if (clientStatsBase != null) {
            long startTime = clientStatsBase.onStart();
            collectorContext.put(GRPCContext.STARTTIME_KEY, startTime);
            collectorContext.put(GRPCContext.STATSBASE_KEY, clientStatsBase);
            return collectorContext;
        }
        return null;
    }

    public void onError(ClientStatsBase clientStatsBase) {
        clientStatsBase.onError();
    }

    /**
     * Elapsed time is taken against System.nanoTime, so startTime must be the value put in the
     * context map by onStart. The envId is set on the shared stats object before the duration is
     * added.
     */
    public void onFinally(ClientStatsBase clientStatsBase, Long startTime, String envId) {
        long endTime = System.nanoTime();
        long useTime = endTime - startTime;
        clientStatsBase.setEnvId(envId);
        clientStatsBase.onFinally(useTime);
    }

    /**
     * A missing count on either side counts as 0, so a row lacking a key still sums correctly.
     */
    private void setNewCount(MonitorDataRow row, MonitorDataRow detailRow, String key) {
        Long oldCountL = (Long) row.get(key);
        Long addCountL = (Long) detailRow.get(key);
        if (oldCountL == null) {
            oldCountL = 0L;
        }
        if (addCountL == null) {
            addCountL = 0L;
        }
        row.put(key, oldCountL.longValue() + addCountL.longValue());
    }
}
