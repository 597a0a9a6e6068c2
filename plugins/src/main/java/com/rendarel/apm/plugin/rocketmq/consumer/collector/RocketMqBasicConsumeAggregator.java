/*
 * Shared base for consume aggregators that keep the current consume's stats and start time in
 * thread-locals. Both locals must be filled before the other methods act. The increment methods,
 * onError and onFinally then work on the stats of that same thread. onFinally measures the elapsed
 * nanoseconds, stores the current trace id when the stats report a slow consume, and clears both
 * locals. Every method returns at once when the aggregator is disabled.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqConsumeStats;

import java.util.List;

public abstract class RocketMqBasicConsumeAggregator extends MultiPrimaryKeyAggregator<RocketMqConsumeStats> {

    /**
     * onFinally subtracts this value from System.nanoTime(), so it must be taken from that same
     * clock.
     */
    protected final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    protected final ThreadLocal<RocketMqConsumeStats> statsLocal = new ThreadLocal<RocketMqConsumeStats>();

    public void incrementConsumedMsgCount(int consumedMsgCount) {
        if (!this.isEnable) {
            return;
        }
        RocketMqConsumeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

        // Counts are dropped when no consume has started on this thread, so calls made outside a
        // start/finally pair do nothing.
        if (stats != null && startTime != null) {
            stats.incrementConsumedMsgCount(consumedMsgCount);
        }
    }

    public void incrementConsumedBytesCount(int consumeBytes) {
        if (!this.isEnable) {
            return;
        }
        RocketMqConsumeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            stats.incrementConsumedBytesCount(consumeBytes);
        }
    }

    public void incrementReconsumeTimes(int reconsumeTimes) {
        if (!this.isEnable) {
            return;
        }
        RocketMqConsumeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            stats.incrementReconsumeTimes(reconsumeTimes);
        }
    }

    public void onError(String spanId) {
        if (!this.isEnable) {
            return;
        }

        RocketMqConsumeStats stats = statsLocal.get();

        // Unlike the counters, recording an error needs only the stats, not the start time.
        if (stats != null) {
            stats.onError(spanId);
        }
    }

    public void onFinally() {
        if (!this.isEnable) {
            return;
        }

        RocketMqConsumeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

        // Example: a start of 1,000 ns and an end of 5,000 ns give a timeUsed of 4,000 ns for
        // stats.onFinally.
        if (stats != null && startTime != null) {
            long endTime = System.nanoTime();
            long timeUsed = endTime - startTime;
            boolean isSlow = stats.onFinally(timeUsed);
            if (isSlow) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }

        // Both locals are removed even when stats or the start time was missing, so the next
        // consume on this thread never sees this one's stats.
        statsLocal.remove();
        startTimeLocal.remove();
    }

    protected abstract List<String> primaryKey();

    public abstract String getName();
}
