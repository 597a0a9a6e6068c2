package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

/**
 * Times the calls to each server node, by server address. The call's result map holds
 * "serverAddrTimeUsed" (Long, nanoseconds; absent when the call was not timed) and "serverAddrErr"
 * (Boolean, present when the call failed).
 */
public class DefaultServerNodeAggregator extends SinglePrimaryKeyAggregator<DefaultServerNodeStats> {

    public static final String TIME_USED = "serverAddrTimeUsed";

    public static final String HAS_ERROR = "serverAddrErr";

    private final ThreadLocal<DefaultServerNodeStats> statsLocal = new ThreadLocal<DefaultServerNodeStats>();

    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

    @Override
    public String getName() {
        return "serverNode";
    }

    @Override
    protected String primaryKey() {
        return "serverAddr";
    }

    @Override
    protected Class<DefaultServerNodeStats> getValueType() {
        return DefaultServerNodeStats.class;
    }

    /**
     * Starts a call to serverAddr on this thread; it ends with onFinally, or with onFinallyAsync on
     * any thread.
     */
    public void onStart(String serverAddr) {
        // When disabled, stats stays null but the call is still timed, so onFinally still reports
        // serverAddrTimeUsed.
        DefaultServerNodeStats stats = isEnable ? getValue(serverAddr) : null;
        // With stats, stats.onStart() counts the call as running before it returns the start time.
        // Without stats, the call is only timed.
        long startTime = stats == null ? System.nanoTime() : stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
        // Clears a failure left by an earlier call on this thread that never reached onFinally.
        errorLocal.remove();
    }

    /**
     * Marks the call started on this thread as failed.
     */
    public void onError(String traceId) {
        // Set even when disabled, so the result map still reports the failure.
        errorLocal.set(Boolean.TRUE);
        DefaultServerNodeStats stats = statsLocal.get();
        // isEnable is checked again because it may have changed after onStart took stats.
        if (stats != null && isEnable) {
            stats.onError(traceId);
        }
    }

    /**
     * Ends the call started on this thread. No trace id is known here, so the slow trace id is
     * only kept by onFinallyAsync.
     *
     * @return the call's result map, never null
     */
    public Map<String, Object> onFinally() {
        Map<String, Object> result = new HashMap<String, Object>();
        DefaultServerNodeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        Boolean hasError = errorLocal.get();
        // All three are removed before use, so a later call on this thread cannot see this call's
        // values.
        statsLocal.remove();
        startTimeLocal.remove();
        errorLocal.remove();
        // Null when onStart did not run on this thread; the call is then not timed.
        if (startTime != null) {
            long timeUsed = System.nanoTime() - startTime;
            if (stats != null) {
                stats.onFinally(timeUsed);
            }
            result.put(TIME_USED, timeUsed);
        }
        if (hasError != null) {
            result.put(HAS_ERROR, hasError);
        }
        return result;
    }

    /**
     * Marks a call to serverAddr as failed, from any thread.
     *
     * @return true: the value to keep as the call's "serverAddrErr"
     */
    public Boolean onErrorAsync(String serverAddr, String traceId) {
        // A null serverAddr records nothing, but the call is still reported as failed.
        DefaultServerNodeStats stats = serverAddr == null ? null : obtainValue(serverAddr);
        if (stats != null && isEnable) {
            stats.onError(traceId);
        }
        return Boolean.TRUE;
    }

    /**
     * Ends a call to serverAddr that started at startNanos, from any thread.
     *
     * @return the call's result map, never null; without startNanos the call is not timed
     */
    public Map<String, Object> onFinallyAsync(String serverAddr, Long startNanos, String traceId) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Nothing is recorded in the stats, not even the finished call.
        if (startNanos == null) {
            return result;
        }
        long timeUsed = System.nanoTime() - startNanos;
        DefaultServerNodeStats stats = serverAddr == null ? null : obtainValue(serverAddr);
        // onFinally returns true only for the period's slowest call so far, and that call's trace
        // id is then kept.
        if (stats != null && stats.onFinally(timeUsed)) {
            stats.setSlowTraceId(traceId);
        }
        result.put(TIME_USED, timeUsed);
        return result;
    }
}
