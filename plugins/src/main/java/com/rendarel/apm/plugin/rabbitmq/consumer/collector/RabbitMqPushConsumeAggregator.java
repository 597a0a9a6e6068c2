/*
 * Aggregates push-mode consume statistics per consumer identifier, using the URL aggregator so
 * each identifier works like a URL key with its own sampling and slow-request settings. onStart
 * fetches the identifier's stats, starts timing, and stores the stats and start time in
 * thread-locals. The count methods and onError act on those thread-locals, and onFinally measures
 * elapsed time, marks a slow trace when flagged and clears both. Updates therefore count only on
 * the thread that called onStart and before onFinally. parseParameters reads sampling and
 * slow-threshold settings from the collector configuration.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.rabbitmq.consumer.stats.RabbitMqPushConsumeInvokeStats;
import com.rabbitmq.client.impl.ChannelN;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description : RabbitMQ PushConsume 监控数据信息聚合器. <br>
 */
@SuppressWarnings("unused")
public class RabbitMqPushConsumeAggregator extends UrlAggregator<RabbitMqPushConsumeInvokeStats> {

    /**
     * Set by onStart and cleared by onFinally. When either is null, every per-thread update does
     * nothing.
     */
    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<RabbitMqPushConsumeInvokeStats> statsLocal = new ThreadLocal<RabbitMqPushConsumeInvokeStats>();

    @Override
    public String getName() {
        return "pushConsume";
    }

    @Override
    protected Class<RabbitMqPushConsumeInvokeStats> getValueType() {
        return RabbitMqPushConsumeInvokeStats.class;
    }

    @Override
    protected List<String> primaryKey() {
        // Rows are keyed by pushConsumeIdentifier alone, which matches primaryKeyLength of 1 and
        // getUrlKey.
        return Arrays.asList(new String[] { "pushConsumeIdentifier" });
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // A null map is replaced with an empty one, so the lookups below find no values instead of
        // failing.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        String sampType = ParameterParseUtil.getParameterValue(parameters,
                        "rabbitMqConsumerSampleType", String.class);
        String percentage = ParameterParseUtil.getParameterValue(parameters,
                        "rabbitMqConsumerPercentage", String.class);
        String periodCount = ParameterParseUtil.getParameterValue(parameters,
                        "rabbitMqConsumerPeriodCount", String.class);

        // Values pass through as strings, and absent ones are passed as null. RabbitMqSampleFilter
        // uses this config as the default when no per-source config has a sample type.
        getSampleConfig().setPercentage(percentage);
        getSampleConfig().setPeriodCount(periodCount);
        getSampleConfig().setSampleType(sampType);

        Integer slowRequestThreshold = ParameterParseUtil.getParameterValue(parameters,
                        "rabbitMqConsumerSlowRequestThreshold", Integer.class);
        setSlowRequestThreshold(slowRequestThreshold);
    }

    @Override
    public String getUrlKey() {
        return "pushConsumeIdentifier";
    }

    /**
     * Takes effect only inside an onStart/onFinally window on this thread.
     */
    public void setMaxSingleMsgBytes(int bytesCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.setMaxSingleMsgBytes(bytesCount);
        }
    }

    public void incrementConsumedMsgCount() {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementConsumedMsgCount();
        }
    }

    public void incrementConsumedBytesCount(int count) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementConsumedBytesCount(count);
        }
    }

    /**
     * Unlike the connection aggregator, acks, rejects and requeues are attributed through the
     * thread-locals. Only those issued on the delivery thread before onFinally are counted here.
     */
    public void incrementManualAckCount(int ackedMsgCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementManualAckCount(ackedMsgCount);
        }
    }

    public void incrementRejectCount(int rejectedMsgCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementRejectCount(rejectedMsgCount);
        }
    }

    public void incrementRequeueCount(int requeuedMsgCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementRequeueCount(requeuedMsgCount);
        }
    }

    public void onStart(String identifier, ChannelN channelN) {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = getValue(identifier);
        // The identifier is stored on first use so the stats row can report it.
        if (stats.getConsumerIdentifier() == null) {
            stats.setConsumerIdentifier(identifier);
        }
        // onFinally later subtracts this start value from System.nanoTime().
        long startTime = stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }

        // An error trace id is recorded only while a delivery is active on this thread.
        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();

        if (stats != null) {
            stats.onError(errorTraceId);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }

        RabbitMqPushConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            // Elapsed nanoseconds. For example, a start of 1000 and a current time of 6000 give
            // 5000.
            long timeUsed = System.nanoTime() - startTime;

            // When stats.onFinally returns true, the current trace id is saved as the slow trace.
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }

        // The thread-locals are cleared even when no window was open, so a pooled thread carries
        // no stats into its next delivery.
        statsLocal.remove();
        startTimeLocal.remove();
    }
}
