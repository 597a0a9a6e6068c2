/*
 * Counts every request of a collector and reports each period's share of the totals. The counters
 * only grow: onTotal adds a request with its time and tracks the largest time, onError adds an
 * error, and onThreshold adds to one Apdex bucket. constructItemRow reports each counter minus its
 * Old snapshot, then moves the snapshot up to the current value. Times are kept in nanoseconds and
 * reported in milliseconds. maxTime is the exception, as it is reset at each report.
 */
package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Totals over all the requests of a collector, with their Apdex split: satisfied (at most the
 * url's threshold T), tolerating (at most 4T) and frustrated (slower).
 */
public class UrlOverallAggregator extends NonePrimaryKeyAggregator {

    /**
     * Nanoseconds to milliseconds by integer division, which truncates: 2,500,000 ns is reported
     * as 2 ms.
     */
    private static final long NANOS_PER_MILLI = 1000000L;

    private final AtomicLong invokeCount = new AtomicLong(0);

    private volatile long invokeCountOld;

    private final AtomicLong totalTime = new AtomicLong(0);

    private volatile long totalTimeOld;

    private final AtomicLong errorCount = new AtomicLong(0);

    private volatile long errorCountOld;

    private final AtomicLong maxTime = new AtomicLong(0);

    private final AtomicLong satisfiedCount = new AtomicLong(0);

    private volatile long satisfiedCountOld;

    private final AtomicLong toleratingCount = new AtomicLong(0);

    private volatile long toleratingCountOld;

    private final AtomicLong frustratedCount = new AtomicLong(0);

    private volatile long frustratedCountOld;

    @Override
    public String getName() {
        return "overall";
    }

    /**
     * Counts a request that took elapsedNanos.
     */
    public void onTotal(long elapsedNanos) {
        // A negative elapsed time counts as zero, so totalTime never decreases.
        long nanos = Math.max(elapsedNanos, 0L);
        invokeCount.incrementAndGet();
        totalTime.addAndGet(nanos);
        ConcurrentUtil.setMaxValue(maxTime, nanos);
    }

    public void onError() {
        errorCount.incrementAndGet();
    }

    /**
     * Counts a request in the Apdex split, by the threshold of its url's stats; nothing without
     * one.
     */
    public void onThreshold(UrlStats stats, long elapsedNanos) {
        if (stats == null || stats.getThreshold() <= 0) {
            return;
        }
        // The threshold is in milliseconds. With T = 500 it becomes 500,000,000 ns: 1.2 s is
        // tolerating (at most 2 s) and 2.5 s is frustrated.
        long threshold = stats.getThreshold() * NANOS_PER_MILLI;
        if (elapsedNanos <= threshold) {
            satisfiedCount.incrementAndGet();
        } else if (elapsedNanos <= 4 * threshold) {
            toleratingCount.incrementAndGet();
        } else {
            frustratedCount.incrementAndGet();
        }
    }

    /**
     * @return the change since the last harvest, null when no request finished since then
     */
    @Override
    public MonitorDataRow constructItemRow() {
        long invokeCountNew = invokeCount.get();
        long invokes = invokeCountNew - invokeCountOld;
        // This returns before any snapshot moves or maxTime is reset. Errors and Apdex counts from
        // an idle period are therefore carried into the next row that has requests.
        if (invokes <= 0) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokes);
        invokeCountOld = invokeCountNew;
        long totalTimeNew = totalTime.get();
        row.put("totalTime", (totalTimeNew - totalTimeOld) / NANOS_PER_MILLI);
        totalTimeOld = totalTimeNew;
        errorCountOld = HarvestUtil.getMetricCount(errorCount, errorCountOld, "errorCount", row);
        // Reset to zero, so it holds the largest request time of this period only, not of all
        // time.
        row.put("maxTime", maxTime.getAndSet(0L) / NANOS_PER_MILLI);
        satisfiedCountOld = HarvestUtil.getMetricCount(satisfiedCount, satisfiedCountOld, "satisfiedCount", row);
        toleratingCountOld = HarvestUtil.getMetricCount(toleratingCount, toleratingCountOld, "toleratingCount", row);
        frustratedCountOld = HarvestUtil.getMetricCount(frustratedCount, frustratedCountOld, "frustratedCount", row);
        return row;
    }
}
