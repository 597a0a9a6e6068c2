/*
 * Aggregates HTTP client timings into HostStats keyed by envId, and at harvest folds all per-envId
 * rows into one "total" row. onResponseClose runs when a response closes. It fetches the stats for
 * the envId key, records the host URI, marks an error if one was flagged, and adds the nanoseconds
 * elapsed since startTime. afterHarvest then receives the rows harvested from those stats and sums
 * their counters.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * httpclient 节点信息收集
 */
public class HostAggregator extends SinglePrimaryKeyAggregator<HostStats> {

    protected String primaryKey() {
        return "envId";
    }

    public String getName() {
        return "hostInvocation";
    }

    protected Class<HostStats> getValueType() {
        return HostStats.class;
    }

    /**
     * startTime must be a System.nanoTime() reading, because the elapsed time is endTime minus
     * startTime on that clock. hostUri overwrites the stored value, so the row reports the latest
     * host seen for that envId.
     */
    public void onResponseClose(String envId, Long startTime, boolean isError, String hostUri) {
        HostStats hostStats = getValue(envId);
        hostStats.setHostUri(hostUri);
        Long endTime = System.nanoTime();

        if (isError) {
            hostStats.onError();
        }
        hostStats.onFinally(endTime - startTime);
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>();

        // With nothing harvested, a total row with zero invoke and error counts is still emitted,
        // but it has no totalTime or responseCloseCount columns.
        if (collected == null || collected.isEmpty()) {

            List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
            MonitorDataRow row = new MonitorDataRow();
            row.put("invokeCount", 0);
            row.put("errorCount", 0);
            totalRows.add(row);
            result.put("total", totalRows);
            return result;
        }

        SV totalStats = new SV();
        buildSV(collected, totalStats);
        List<MonitorDataRow> totalRows = buildTotalRows(totalStats);
        result.put("total", totalRows);

        return result;
    }

    private List<MonitorDataRow> buildTotalRows(SV totalStats) {
        List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", totalStats.invokeCount);
        row.put("totalTime", totalStats.totalTime);
        row.put("errorCount", totalStats.errorCount);
        row.put("responseCloseCount", totalStats.responseCloseCount);
        totalRows.add(row);
        return totalRows;
    }

    private void buildSV(List<MonitorDataRow> collected, SV totalStats) {
        for (MonitorDataRow row : collected) {
            // Each counter is cast to a boxed Long. A missing column is skipped rather than
            // counted as zero.
            Long invokeCount = (Long) row.get("invokeCount");
            if (invokeCount != null) {
                totalStats.invokeCount += invokeCount;
            }

            Long errorCount = (Long) row.get("errorCount");
            if (errorCount != null) {
                totalStats.errorCount += errorCount;
            }

            Long totalTime = (Long) row.get("totalTime");
            if (totalTime != null) {
                totalStats.totalTime += totalTime;
            }

            // Read as Integer, unlike the Long counters above, so the row must hold an Integer
            // under this key or the cast fails.
            Integer responseCloseCount = (Integer) row.get("responseCloseCount");
            if (responseCloseCount != null) {
                totalStats.responseCloseCount += responseCloseCount;
            }
        }
    }

    /**
     * Running sums for the total row. Example: rows with invokeCount 3 and 5 and errorCount 1 and
     * 0 give invokeCount 8 and errorCount 1.
     */
    public static class SV {
        public long invokeCount;
        public long totalTime;
        public long errorCount;
        public int responseCloseCount;
    }
}
