/*
 * Aggregates consumer-side call statistics keyed by the pair (client URI, method), stored under
 * qualifiedName and method. onStart picks the ConsumerStats for the pair and puts it, with its
 * start time, into the context map. onResponseClose reads both back, tags errors and slow calls
 * with the current trace id, and returns the elapsed nanos. afterHarvest sums the harvested rows
 * into one total row.
 */
package com.rendarel.apm.plugin.cse.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSEConsumerDetailAggregator extends MultiPrimaryKeyAggregator<ConsumerStats> {
    private static String tag_qualifiedName = "qualifiedName";

    private static String tag_method = "method";

    private static String tag_stats = "cseconsumerstats";

    private static String tag_start = "cseconsumerstart";

    @Override
    public String getName() {
        return "detail";
    }

    public long onStart(String clientUri, String method) {
        // When disabled, nothing is stored, so a later onResponseClose finds no context and
        // returns 0.
        if (!isEnable) {
            return 0;
        }
        ConsumerStats stats = getValue(new String[] {clientUri, method});
        // This value is later subtracted from System.nanoTime, so it is treated as a nanoTime
        // reading.
        long start = stats.onStart();
        Map<String, Object> map = getContextMap();
        map.put(tag_stats, stats);
        map.put(tag_start, start);
        return start;
    }

    @SuppressWarnings("unchecked")
    public long onResponseClose(int code) {
        Map<String, Object> map = getContextMap();
        ConsumerStats stats = getContextValue(map, tag_stats);
        Long start = getContextValue(map, tag_start);
        // A missing stats or start means there was no matching onStart on this context, so the
        // call is ignored and 0 returned.
        if (stats == null) {
            return 0;
        }
        if (start == null) {
            return 0;
        }
        // A status of 400 or above counts an error and records the current trace id on the stats.
        if (code >= 400) {
            stats.onError();
            stats.setErrorTraceId(TraceCollector.getTraceId());
        }
        // Example: a start of 1,000,000 and a nanoTime of 4,500,000 give 3,500,000 ns.
        long nanos = System.nanoTime() - start;
        // onFinally reports whether the call counted as slow, and only then is the slow trace id
        // saved.
        boolean isSlow = stats.onFinally(nanos);
        if (isSlow) {
            stats.setSlowTraceId(TraceCollector.getTraceId());
        }
        return nanos;
    }

    /**
     * Mutable accumulator used only by afterHarvest to sum the row counters.
     */
    public static class SV {
        public int invokeCount;

        public long totalTime;

        public int errorCount;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> datas) {
        // Null or empty input yields null, meaning no total row.
        if (datas == null || datas.isEmpty()) {
            return null;
        }
        SV stats = new SV();
        // Each row's counters are read as Long and added when present, and missing keys are
        // skipped; for example, rows with invokeCount 3 and 5 give 8.
        for (Map<String, Object> row : datas) {
            Long invokeCount = (Long) row.get("invokeCount");
            if (invokeCount != null) {
                stats.invokeCount += invokeCount;
            }
            Long totalTime = (Long) row.get("totalTime");
            if (totalTime != null) {
                stats.totalTime += totalTime;
            }
            Long errorCount = (Long) row.get("errorCount");
            if (errorCount != null) {
                stats.errorCount += errorCount;
            }
        }
        List<MonitorDataRow> total = new ArrayList<MonitorDataRow>();
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", stats.invokeCount);
        row.put("totalTime", stats.totalTime);
        row.put("errorCount", stats.errorCount);
        total.add(row);
        // The single summed row is returned under the key "total".
        Map<String, List<MonitorDataRow>> map = new HashMap<String, List<MonitorDataRow>>();
        map.put("total", total);
        return map;
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(tag_qualifiedName, tag_method);
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    @Override
    protected Class<ConsumerStats> getValueType() {
        return ConsumerStats.class;
    }

}
