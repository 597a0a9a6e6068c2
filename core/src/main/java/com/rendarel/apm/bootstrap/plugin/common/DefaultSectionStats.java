package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing of one section of code: calls, errors, total and slowest time, calls running at once, and
 * a histogram of six time ranges split by five bounds in milliseconds. Times are kept in
 * nanoseconds and reported in milliseconds; harvest reports what changed since the last harvest.
 */
public class DefaultSectionStats implements StatsBase {

    /**
     * The parameter that gives a stats object its own range bounds.
     */
    private static final String RANGE_PARAMETER = "maxRange";

    /**
     * Six ranges need five bounds, the length parseRange requires.
     */
    private static final int RANGE_COUNT = 6;

    private static final long NANOS_PER_MILLI = 1000000L;

    protected final AtomicLong invokeCount = new AtomicLong(0);

    /**
     * invokeCount at the last harvest that reported a row.
     */
    protected volatile long invokeCountOld;

    protected final AtomicLong errorCount = new AtomicLong(0);

    private volatile long errorCountOld;

    private final AtomicLong totalTime = new AtomicLong(0);

    private volatile long totalTimeOld;

    /**
     * Slowest call of the period, in nanoseconds.
     */
    private final AtomicLong maxTime = new AtomicLong(0);

    private final AtomicLong runningCount = new AtomicLong(0);

    /**
     * Most calls running at once during the period.
     */
    private final AtomicLong concurrentMax = new AtomicLong(0);

    private final AtomicLong[] rangeCounts = new AtomicLong[RANGE_COUNT];

    /**
     * Written only by harvest.
     */
    private final long[] rangeCountsOld = new long[RANGE_COUNT];

    /**
     * Always replaced whole, never changed in place, so rangeIndex reads one consistent array.
     */
    private volatile int[] ranges = AbstractPrimaryKeyValueAggregator.getDefaultRanges();

    /**
     * Set once parseRange gave this object its own bounds: the bounds offered at harvest are then
     * ignored.
     */
    private volatile boolean ownRanges;

    public DefaultSectionStats() {
        for (int i = 0; i < RANGE_COUNT; i++) {
            rangeCounts[i] = new AtomicLong(0);
        }
    }

    /**
     * Counts a call as running.
     *
     * @return the start time, from System.nanoTime()
     */
    public long onStart() {
        long running = runningCount.incrementAndGet();
        ConcurrentUtil.setMaxValue(concurrentMax, running);
        // Taken after counting; the caller passes System.nanoTime() minus this value to onFinally.
        return System.nanoTime();
    }

    /**
     * Records a finished call that onStart counted as running.
     *
     * @return true when it is the slowest call of the period so far
     */
    public boolean onFinally(long elapsedNanos) {
        // Pairs with the increment in onStart; calls not counted there must use
        // onFinallyNoRunningCount.
        runningCount.decrementAndGet();
        return onFinallyNoRunningCount(elapsedNanos);
    }

    /**
     * Records a finished call whose start was not counted as running.
     *
     * @return true when it is the slowest call of the period so far
     */
    protected boolean onFinallyNoRunningCount(long elapsedNanos) {
        // A negative time counts as 0, so totals never shrink and it falls in the first range.
        long nanos = Math.max(elapsedNanos, 0L);
        invokeCount.incrementAndGet();
        totalTime.addAndGet(nanos);
        rangeCounts[rangeIndex(nanos)].incrementAndGet();
        // Retries only when another thread changed maxTime in between; a time equal to the maximum
        // returns false.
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

    public void onThrowable(Throwable t) {
        // t is not used; counts the same as onError.
        errorCount.incrementAndGet();
    }

    public void onError() {
        errorCount.incrementAndGet();
    }

    /**
     * Sets the range bounds used from now on.
     */
    public void initRanges(int[] newRanges) {
        if (newRanges != null) {
            // A copy, so the caller's later edits to its array do not change the bounds.
            this.ranges = newRanges.clone();
        }
    }

    /**
     * Takes the five bounds of the "maxRange" parameter, when present, as this object's own.
     */
    public void parseRange(Map<String, String> parameters) {
        int[] newRanges = ParameterParseUtil.getParameterValue(parameters, RANGE_PARAMETER, int[].class);
        // Arrays of another length, such as four or six values, are ignored and the bounds stay as
        // they were.
        if (newRanges != null && newRanges.length == RANGE_COUNT - 1) {
            initRanges(newRanges);
            ownRanges = true;
        }
    }

    /**
     * The change since the last harvest, with the current bounds; newRanges, when not null, are
     * the bounds used from now on (unless parseRange set this object's own).
     *
     * @return null when no call finished since the last harvest
     */
    public MonitorDataRow harvest(int[] newRanges) {
        // Arrays.equals avoids a new copy when the bounds are unchanged.
        if (newRanges != null && !ownRanges && !Arrays.equals(newRanges, ranges)) {
            initRanges(newRanges);
        }
        long invokeCountNew = invokeCount.get();
        long invokes = invokeCountNew - invokeCountOld;
        // Errors with no finished call wait for the next row, since errorCountOld only advances
        // below.
        if (invokes <= 0) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokes);
        invokeCountOld = invokeCountNew;
        long totalTimeNew = totalTime.get();
        // Truncated per period: 2,500,000 ns gives 2 ms, and the half millisecond is not carried
        // over.
        row.put("totalTime", (totalTimeNew - totalTimeOld) / NANOS_PER_MILLI);
        totalTimeOld = totalTimeNew;
        errorCountOld = HarvestUtil.getMetricCount(errorCount, errorCountOld, "errorCount", row);
        // Reset to 0, so each period reports its own slowest call.
        row.put("maxTime", maxTime.getAndSet(0L) / NANOS_PER_MILLI);
        for (int i = 0; i < RANGE_COUNT; i++) {
            rangeCountsOld[i] = HarvestUtil.getMetricCount(rangeCounts[i], rangeCountsOld[i], "range" + (i + 1), row);
        }
        // Calls still running start the next period's peak.
        row.put("concurrentMax", concurrentMax.getAndSet(Math.max(runningCount.get(), 0L)));
        return row;
    }

    /**
     * The change since the last harvest, with this object's own bounds.
     */
    @Override
    public MonitorDataRow harvest() {
        // Keeps the current bounds.
        return harvest(null);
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
        for (int i = 0; i < RANGE_COUNT; i++) {
            row.put("range" + (i + 1), rangeCounts[i].get());
        }
        row.put("concurrentMax", concurrentMax.get());
        return row;
    }

    /**
     * Adds the counters and ranges of from into into, and keeps the larger maxTime and
     * concurrentMax. Columns absent from into are copied.
     */
    public static void merge(MonitorDataRow from, MonitorDataRow into) {
        sum(from, into, "invokeCount");
        sum(from, into, "totalTime");
        sum(from, into, "errorCount");
        for (int i = 1; i <= RANGE_COUNT; i++) {
            sum(from, into, "range" + i);
        }
        max(from, into, "maxTime");
        max(from, into, "concurrentMax");
    }

    /**
     * A missing or non-numeric value in from leaves into unchanged.
     */
    private static void sum(MonitorDataRow from, MonitorDataRow into, String key) {
        Object value = from.get(key);
        if (!(value instanceof Number)) {
            return;
        }
        Object old = into.get(key);
        long result = ((Number) value).longValue();
        if (old instanceof Number) {
            result += ((Number) old).longValue();
        }
        into.put(key, result);
    }

    /**
     * A missing or non-numeric value in from leaves into unchanged.
     */
    private static void max(MonitorDataRow from, MonitorDataRow into, String key) {
        Object value = from.get(key);
        if (!(value instanceof Number)) {
            return;
        }
        Object old = into.get(key);
        long result = ((Number) value).longValue();
        if (old instanceof Number) {
            result = Math.max(result, ((Number) old).longValue());
        }
        into.put(key, result);
    }

    private int rangeIndex(long nanos) {
        int[] bounds = ranges;
        // Extra bounds beyond five are ignored; with fewer, a slower call lands in index count.
        int count = Math.min(bounds.length, RANGE_COUNT - 1);
        for (int i = 0; i < count; i++) {
            // Bounds are inclusive and multiplied as long, so no int overflow. With bounds {10,
            // 50, 100, 500, 1000}, exactly 10 ms goes to index 0, 30 ms to 1 and 2000 ms to 5.
            if (nanos <= bounds[i] * NANOS_PER_MILLI) {
                return i;
            }
        }
        return count;
    }
}
