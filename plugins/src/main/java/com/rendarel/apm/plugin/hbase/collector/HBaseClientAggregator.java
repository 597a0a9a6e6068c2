/*
 * Records per-thread timing, error and row-count statistics for HBase client calls, keyed by
 * table-with-namespace and command, and folds harvested rows into one summary row. A call is
 * bracketed by onStart and onFinally on the same thread, with row increments and errors reported
 * in between. Two pairs of thread-locals hold the open call: an outer slot, and a nested slot used
 * when a second onStart arrives while the outer call is still open. Reads and closes always prefer
 * the nested slot, so calls must unwind in reverse order of their starts.
 */
package com.rendarel.apm.plugin.hbase.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.stats.HBaseClientStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HBaseClientAggregator extends MultiPrimaryKeyAggregator<HBaseClientStats> {
    private static final String TABLE_WITH_NAMESPACE = "namespaceTable";
    private static final String COMMAND = "command";
    /**
     * The outer-call slots; the loadMeta pair below holds a call started while the outer one is
     * still open, and each level always stores its stats and start time together.
     */
    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<HBaseClientStats> statsLocal = new ThreadLocal<HBaseClientStats>();
    private final ThreadLocal<Long> loadMetaStartTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<HBaseClientStats> loadMetaStatsLocal = new ThreadLocal<HBaseClientStats>();
    private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();


    @Override
    public void parseParameters(Map<String, String> parameters) {
    }

    /**
     * Credits rows to the innermost open call on this thread; with no pending onStart the count is
     * silently dropped.
     */
    public void incrementQueryRowCount(long count) {
        if (!isEnable) {
            return;
        }

        HBaseClientStats stats = getCurrentStats();
        Long startTime = getCurrentStartTime();

        if ((stats != null) && (startTime != null)) {
            stats.incrementQueryRowCount(count);
        }
    }

    /**
     * Same routing as incrementQueryRowCount: nested call first, else outer, else dropped.
     */
    public void incrementUpdateRowCount(long count) {
        if (!isEnable) {
            return;
        }

        HBaseClientStats stats = getCurrentStats();
        Long startTime = getCurrentStartTime();

        if ((stats != null) && (startTime != null)) {
            stats.incrementUpdateRowCount(count);
        }
    }

    public void onStart(String tableWithNamespace, String command) {
        if (!isEnable) {
            return;
        }

        // The key order, table then command, must match primaryKey(). The value returned by
        // stats.onStart is later subtracted from System.nanoTime() in onFinally, so both share
        // that clock.
        HBaseClientStats stats = getValue(new String[]{tableWithNamespace, command});
        long startTime = stats.onStart();

        // a nested call (e.g. meta lookup) while an outer call is in progress is tracked separately
        if ((statsLocal.get() != null) && (startTimeLocal.get() != null)) {
            // Only two levels exist: a third onStart while both slots are full overwrites the
            // nested slot.
            loadMetaStatsLocal.set(stats);
            loadMetaStartTimeLocal.set(startTime);
        } else {
            statsLocal.set(stats);
            startTimeLocal.set(startTime);
        }
    }

    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }

        // Only the outer slot is read, so an error raised during a nested call is charged to the
        // outer call's stats.
        HBaseClientStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError(errorTraceId);

            errorLocal.set(true);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }

        // Closes the innermost call and clears its slot. Example: a get starts, then a meta lookup
        // starts; the first onFinally closes the lookup's stats, and the second closes the get.
        HBaseClientStats stats = getCurrentStatsAndSetNull();
        Long startTime = getCurrentStartTimeAndSetNull();
        if ((stats != null) && (startTime != null)) {

            // A true result from stats.onFinally marks the call as slow, and the current trace id
            // is stored on those stats.
            if (stats.onFinally(System.nanoTime() - startTime)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }
    }

    /**
     * Nested slot wins over the outer one; returns null when neither is set.
     */
    private HBaseClientStats getCurrentStats() {
        HBaseClientStats stats;
        HBaseClientStats loadMetaStats = loadMetaStatsLocal.get();
        if (loadMetaStats == null) {
            stats = statsLocal.get();
        } else {
            stats = loadMetaStats;
        }
        return stats;
    }

    private Long getCurrentStartTime() {
        Long startTime;
        Long loadMetaStartTime = loadMetaStartTimeLocal.get();
        if (loadMetaStartTime == null) {
            startTime = startTimeLocal.get();
        } else {
            startTime = loadMetaStartTime;
        }
        return startTime;
    }

    /**
     * Makes the same choice as getCurrentStats but removes the slot it read. It pairs with
     * getCurrentStartTimeAndSetNull, which picks the same level because onStart sets both values
     * together.
     */
    private HBaseClientStats getCurrentStatsAndSetNull() {
        HBaseClientStats stats;
        HBaseClientStats loadMetaStats = loadMetaStatsLocal.get();
        if (loadMetaStats == null) {
            stats = statsLocal.get();
            statsLocal.remove();
        } else {
            stats = loadMetaStats;
            loadMetaStatsLocal.remove();
        }
        return stats;
    }

    private Long getCurrentStartTimeAndSetNull() {
        Long startTime;
        Long loadMetaStartTime = loadMetaStartTimeLocal.get();
        if (loadMetaStartTime == null) {
            startTime = startTimeLocal.get();
            startTimeLocal.remove();
        } else {
            startTime = loadMetaStartTime;
            loadMetaStartTimeLocal.remove();
        }
        return startTime;
    }

    /**
     * Collapses all harvested rows into a single "total" row by summing five counters, with any
     * missing field counted as 0; null or empty input still yields one row of zeros. Example:
     * {invokeCount 3, totalTime 10} and {invokeCount 5, queryRowCount 2, totalTime 4} give
     * invokeCount 8, queryRowCount 2, totalTime 14.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {

        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();

        long totalInvokeCount = 0;
        long totalQueryCount = 0;
        long totalUpdateCount = 0;
        long totalErrorCount = 0;
        long totalTotalTime = 0;

        if (collected != null && !collected.isEmpty()) {
            for (MonitorDataRow row : collected) {

                // The casts assume these fields are stored as Long; any other numeric type throws
                // ClassCastException.
                Long invokeCount = (Long) row.get("invokeCount");
                Long queryCount = (Long) row.get("queryRowCount");
                Long updateCount = (Long) row.get("updateRowCount");
                Long errorCount = (Long) row.get("errorCount");
                Long totalTime = (Long) row.get("totalTime");

                if (invokeCount == null) {
                    invokeCount = 0L;
                }
                if (queryCount == null) {
                    queryCount = 0L;
                }
                if (updateCount == null) {
                    updateCount = 0L;
                }
                if (errorCount == null) {
                    errorCount = 0L;
                }
                if (totalTime == null) {
                    totalTime = 0L;
                }

                totalInvokeCount += invokeCount;
                totalQueryCount += queryCount;
                totalUpdateCount += updateCount;
                totalErrorCount += errorCount;
                totalTotalTime += totalTime;
            }

        }

        MonitorDataRow totalRow = new MonitorDataRow();

        totalRow.put("invokeCount", totalInvokeCount);
        totalRow.put("queryRowCount", totalQueryCount);
        totalRow.put("updateRowCount", totalUpdateCount);
        totalRow.put("errorCount", totalErrorCount);
        totalRow.put("totalTime", totalTotalTime);

        totalRowList.add(totalRow);

        res.put("total", totalRowList);

        return res;
    }

    @Override
    protected Class<HBaseClientStats> getValueType() {
        return HBaseClientStats.class;
    }

    /**
     * Must equal the length of the key arrays built in onStart.
     */
    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(new String[]{TABLE_WITH_NAMESPACE, COMMAND});
    }

    @Override
    public String getName() {
        return "client";
    }
}
