/*
 * Shared per-thread bookkeeping for producer aggregators. A subclass onStart stores the stats for
 * the current key and its start value in thread-locals, the increment and onError calls update
 * that same object, and onFinally records the elapsed time and clears the thread state. Calls must
 * therefore run on one thread in the order start, counts or error, then finally.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.producer.stats.RocketMqPublishStats;

import java.util.List;

public abstract class RocketMqBasicPublishAggregator extends MultiPrimaryKeyAggregator<RocketMqPublishStats> {

    protected final ThreadLocal<Long> startTimeLocal = new ThreadLocal<>();

    protected final ThreadLocal<RocketMqPublishStats> statsLocal = new ThreadLocal<>();

    protected final ThreadLocal<Boolean> errorLocal = new ThreadLocal<>();

    public void incrementPublishedMsgCount(int count) {
        if (!isEnable) {
            return;
        }
        final RocketMqPublishStats stats = statsLocal.get();
        final Long startTime = startTimeLocal.get();

        // Counts are kept only between onStart and onFinally on this thread; outside that window,
        // or when disabled, they are dropped.
        if (stats != null && startTime != null) {
            stats.incrementPublishedMsgCount(count);
        }
    }

    public void incrementPublishedBytesCount(int count) {

        if (!isEnable) {
            return;
        }

        final RocketMqPublishStats stats = statsLocal.get();
        final Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            stats.incrementPublishedBytesCount(count);
        }
    }

    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }

        RocketMqPublishStats stats = statsLocal.get();

        if (stats != null) {
            stats.onError(errorTraceId);
            // RocketMqClientIdPublishAggregator's onFinally reads this flag before the parent
            // clears it.
            errorLocal.set(Boolean.TRUE);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }

        RocketMqPublishStats stats = statsLocal.get();
        final Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            final long timeUsed = System.nanoTime() - startTime;
            // A true result from stats.onFinally marks the call as slow, so the current trace id
            // is stored with the stats.
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }
        // All three are cleared even when onStart never ran, so the next send on a reused thread
        // starts with no leftover state.
        statsLocal.remove();
        startTimeLocal.remove();
        errorLocal.remove();
    }

    protected abstract List<String> primaryKey();

    public abstract String getName();

}
