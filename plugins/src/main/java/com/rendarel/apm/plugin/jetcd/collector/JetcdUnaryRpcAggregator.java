/*
 * Tracks unary etcd requests per endpoints-and-request pair without ThreadLocals. onStartAsync
 * packs the stats entry and the start value into a map, which the caller carries to onFinallyAsync
 * or onErrorAsync. afterHarvest then collapses the harvested rows into one total row.
 */
package com.rendarel.apm.plugin.jetcd.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.plugin.jetcd.CollectorNames;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.stats.JetcdStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JetcdUnaryRpcAggregator extends MultiPrimaryKeyAggregator<JetcdStats> {


    @Override
    public void parseParameters(Map<String, String> parameters) {}

    /**
     * Sums invokeCount, errorCount and totalTime over all rows, counting a missing field as 0, and
     * returns them as a single row under the key "total". For rows (3, 1, 40) and (2, 0, 10), the
     * total row is (5, 1, 50). A null or empty list still yields one row of zeros.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();


        final List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
        long totalInvokeCount = 0L;
        long totalErrorCount = 0L;
        long totalTotalTime = 0L;

        if (collected != null && !collected.isEmpty()) {
            for (MonitorDataRow row : collected) {
                Long invokeCount = (Long) row.get("invokeCount");
                Long errorCount = (Long) row.get("errorCount");
                Long totalTime = (Long) row.get("totalTime");

                if (invokeCount == null) {
                    invokeCount = 0L;
                }
                if (errorCount == null) {
                    errorCount = 0L;
                }
                if (totalTime == null) {
                    totalTime = 0L;
                }

                totalInvokeCount += invokeCount;
                totalErrorCount += errorCount;
                totalTotalTime += totalTime;
            }
        }

        final MonitorDataRow totalRow = new MonitorDataRow();

        totalRow.put("invokeCount", totalInvokeCount);
        totalRow.put("errorCount", totalErrorCount);
        totalRow.put("totalTime", totalTotalTime);

        totalRowList.add(totalRow);
        res.put("total", totalRowList);

        return res;
    }

    /**
     * Always returns a new map. It is empty when the aggregator is disabled or getValue finds no
     * entry, and then the finish calls find no stats and record nothing.
     */
    public Map<String, Object> onStartAsync(String endpoints, String request) {

        Map<String, Object> map = new HashMap<String, Object>();

        if (!isEnable) {
            return map;
        }

        // The argument order matches primaryKey: endpoints first, then request.
        final JetcdStats stats = getValue(endpoints, request);

        if (stats != null) {
            map.put(JetcdContext.START_TIME, stats.onStart());
            map.put(JetcdContext.STATS, stats);
        }
        return map;
    }


    /**
     * The slow trace id comes in as a parameter rather than from the current thread, because only
     * the context map links this call to its start.
     */
    public void onFinallyAsync(Map<String, Object> context, String traceId) {

        if (!isEnable) {
            return;
        }

        final JetcdStats stats = (JetcdStats) context.get(JetcdContext.STATS);
        final Long startTime = (Long) context.get(JetcdContext.START_TIME);

        if (stats != null && startTime != null) {
            final long timeUsed = System.nanoTime() - startTime;
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(traceId);
            }
        }
    }

    /**
     * Only counts the error; the timing is left to onFinallyAsync.
     */
    public void onErrorAsync(Map<String, Object> context, String errorTraceId) {
        if (!isEnable) {
            return;
        }

        final JetcdStats stats = (JetcdStats) context.get(JetcdContext.STATS);
        if (stats != null) {
            stats.onError(errorTraceId);
        }
    }

    @Override
    protected Class<JetcdStats> getValueType() {
        return JetcdStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(JetcdContext.ENDPOINTS, JetcdContext.REQUEST);
    }

    @Override
    public String getName() {
        return CollectorNames.UNARY_RPC;
    }

}
