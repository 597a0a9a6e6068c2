package com.rendarel.apm.plugin.hbase.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The calls of one command on one table: their count, errors, times and time ranges, the rows
 * read and the cells written, with one slow and one error trace id a period.
 */
public class HBaseClientStats extends DefaultServerNodeStats {

    private final AtomicLong queryRowCount = new AtomicLong(0);

    private final AtomicLong updateRowCount = new AtomicLong(0);

    public void incrementQueryRowCount(long count) {
        queryRowCount.addAndGet(count);
    }

    public void incrementUpdateRowCount(long count) {
        updateRowCount.addAndGet(count);
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // When the parent yields no row, the counters are not reset, so their counts carry into
        // the next row that is emitted.
        if (row == null) {
            return null;
        }
        // getAndSet reads and resets in one step. Increments that race with a harvest fall into
        // the next period instead of being lost.
        row.put("queryRowCount", queryRowCount.getAndSet(0));
        row.put("updateRowCount", updateRowCount.getAndSet(0));
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        // Status reads the running totals without resetting them.
        row.put("queryRowCount", queryRowCount.get());
        row.put("updateRowCount", updateRowCount.get());
        return row;
    }
}
