/*
 * Aggregates consume statistics keyed by a single identifier. It extends the URL aggregator, whose
 * inherited thresholds, default config and sample method RocketMqSampleFilter calls. onStart
 * stores the identifier's stats and start time in thread-locals, and the increment and error
 * methods update them. onFinally measures the elapsed nanoseconds, keeps the current trace id when
 * the stats report a slow consume, and clears the locals. Every method returns at once when the
 * aggregator is disabled.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqConsumeStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RocketMqConsumeListenerAggregator extends UrlAggregator<RocketMqConsumeStats> {

    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    private final ThreadLocal<RocketMqConsumeStats> statsLocal = new ThreadLocal<RocketMqConsumeStats>();


    /**
     * The map is ignored, so no parameter changes how this aggregator behaves.
     */
    public void parseParameters(Map<String, String> map) {

    }

    public void incrementConsumedMsgCount(int consumedMsgCount) {
        if (!this.isEnable) {
            return;
        }
        RocketMqConsumeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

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


    public void onStart(String identifier) {
        if (!this.isEnable) {
            return;
        }
        // The key is a one-element array, matching a primaryKeyLength of 1.
        RocketMqConsumeStats stats = getValue(new String[]{identifier});

        long startTime = stats.onStart();

        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    public void onError(String spanId) {
        if (!this.isEnable) {
            return;
        }

        RocketMqConsumeStats stats = statsLocal.get();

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

        // Example: a consume started at 2,000,000 ns and finished at 7,000,000 ns passes 5,000,000
        // ns to stats.onFinally. If the stats report slow, the current thread's trace id is kept
        // on them.
        if (stats != null && startTime != null) {
            long endTime = System.nanoTime();
            long timeUsed = endTime - startTime;
            boolean isSlow = stats.onFinally(timeUsed);
            if (isSlow) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }

        // The locals are cleared unconditionally, so the next consume on this thread cannot reuse
        // this one's stats.
        statsLocal.remove();
        startTimeLocal.remove();
    }

    protected Class<RocketMqConsumeStats> getValueType() {
        return RocketMqConsumeStats.class;
    }

    protected List<String> primaryKey() {
        return Arrays.asList("consumeListener");
    }

    protected int primaryKeyLength() {
        return 1;
    }

    /**
     * This is the same "consumeListener" string under which RocketMqSampleFilter fetches this
     * aggregator from the collector's map.
     */
    public String getUrlKey() {
        return "consumeListener";
    }

    public String getName() {
        return "consumeListener";
    }
}
