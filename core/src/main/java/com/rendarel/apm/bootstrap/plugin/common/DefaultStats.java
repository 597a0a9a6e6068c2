package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing of a group of calls without a histogram: calls, errors, total and slowest time, and calls
 * running at once. Times are kept in nanoseconds and reported in milliseconds.
 */
public class DefaultStats implements StatsBase {

    /**
     * Integer division truncates: 2,999,999 ns is reported as 2 ms.
     */
    private static final long NANOS_PER_MILLI = 1000000L;

    private final AtomicLong invokeCount = new AtomicLong(0);

    /**
     * Each ...Old field holds the counter as it was at the last harvest; harvest reports the
     * difference.
     */
    private volatile long invokeCountOld;

    private final AtomicLong errorCount = new AtomicLong(0);

    private volatile long errorCountOld;

    private final AtomicLong totalTime = new AtomicLong(0);

    private volatile long totalTimeOld;

    private final AtomicLong maxTime = new AtomicLong(0);

    private final AtomicLong runningCount = new AtomicLong(0);

    private final AtomicLong concurrentMax = new AtomicLong(0);

    /**
     * Counts a call as running.
     *
     * @return the start time, from System.nanoTime()
     */
    public long onStart() {
        long running = runningCount.incrementAndGet();
        ConcurrentUtil.setMaxValue(concurrentMax, running);
        return System.nanoTime();
    }

    /**
     * Records a finished call.
     *
     * @return true when it is the slowest call of the period so far
     */
    public boolean onFinally(long elapsedNanos) {
        // A negative elapsed time counts as 0, so totalTime never decreases.
        long nanos = Math.max(elapsedNanos, 0L);
        runningCount.decrementAndGet();
        invokeCount.incrementAndGet();
        totalTime.addAndGet(nanos);
        // Retries when another thread changed maxTime between get and compareAndSet. Only the
        // thread that raises the maximum returns true; a tie returns false.
        while (true) {
            long max = maxTime.get();
            if (nanos <= max) {
                return false;
            }
            if (maxTime.compareAndSet(max, nanos)) {
                return true;
            }
        }
    }

    public void onError() {
        errorCount.incrementAndGet();
    }

    /**
     * @return the change since the last harvest, null when no call finished since then
     */
    @Override
    public MonitorDataRow harvest() {
        long invokeCountNew = invokeCount.get();
        long invokes = invokeCountNew - invokeCountOld;
        // Errors recorded without a finished call wait for the next harvest, because errorCountOld
        // is not advanced.
        if (invokes <= 0) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokes);
        invokeCountOld = invokeCountNew;
        long totalTimeNew = totalTime.get();
        // Example: running totals of 5,000,000 and 12,300,000 ns give 7 ms for the period.
        row.put("totalTime", (totalTimeNew - totalTimeOld) / NANOS_PER_MILLI);
        totalTimeOld = totalTimeNew;
        errorCountOld = HarvestUtil.getMetricCount(errorCount, errorCountOld, "errorCount", row);
        // Reset so each period reports its own slowest call.
        row.put("maxTime", maxTime.getAndSet(0L) / NANOS_PER_MILLI);
        // Restarts from the calls still running, so those count in the next period. runningCount
        // drops below zero when onFinally runs without onStart, hence the floor of 0.
        row.put("concurrentMax", concurrentMax.getAndSet(Math.max(runningCount.get(), 0L)));
        return row;
    }

    /**
     * The totals since creation; maxTime and concurrentMax are those of the current period.
     */
    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokeCount.get());
        row.put("totalTime", totalTime.get() / NANOS_PER_MILLI);
        row.put("errorCount", errorCount.get());
        row.put("maxTime", maxTime.get() / NANOS_PER_MILLI);
        row.put("concurrentMax", concurrentMax.get());
        return row;
    }
}
