/*
 * Aggregates thrown exceptions under a two-part key, the exception's class name and its direct
 * cause's class name or "NONE", getting one ExceptionStats per pair from the base aggregator's
 * getValue. Each ExceptionStats counts occurrences and keeps the message and stack trace of the
 * first exception seen since the last harvest. Harvest reports the count change and clears both
 * strings, so the next period samples a fresh exception.
 */
package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Counts the exceptions a library throws, by exception class and cause class ("NONE" without a
 * cause), with the message and stack trace of the first one of each period.
 */
public class DefaultExceptionAggregator extends MultiPrimaryKeyAggregator<DefaultExceptionAggregator.ExceptionStats> {

    private static final String EXCEPTION_TYPE = "exceptionType";

    private static final String CAUSE_TYPE = "causeType";

    @Override
    public String getName() {
        return "exception";
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(EXCEPTION_TYPE, CAUSE_TYPE);
    }

    @Override
    protected int primaryKeyLength() {
        // Equals the number of names returned by primaryKey().
        return 2;
    }

    @Override
    protected Class<ExceptionStats> getValueType() {
        return ExceptionStats.class;
    }

    public void onThrowable(Throwable t) {
        if (!isEnable || t == null) {
            return;
        }
        Throwable cause = t.getCause();
        // Only the direct cause counts: a wrapper around an IOException is keyed (wrapper class,
        // java.io.IOException) and deeper causes are ignored.
        ExceptionStats stats = getValue(t.getClass().getName(), cause == null ? "NONE" : cause.getClass().getName());
        // getValue can return null, and then the exception is not counted.
        if (stats != null) {
            stats.onThrowable(t);
        }
    }

    /**
     * The exceptions of one exception class and cause class.
     */
    public static class ExceptionStats implements StatsBase {

        private final AtomicLong count = new AtomicLong(0);

        /**
         * The count at the last harvest that reported a row.
         */
        private volatile long countOld;

        private final AtomicReference<String> message = new AtomicReference<String>();

        private final AtomicReference<String> stackTrace = new AtomicReference<String>();

        void onThrowable(Throwable t) {
            count.incrementAndGet();
            boolean hideMessage = ConfigManager.isHideExceptionMessage();
            // With messages hidden, message stays null and the stack trace is built with
            // hideMessage set.
            if (!hideMessage && message.get() == null) {
                // compareAndSet keeps the first message when threads race; a null message leaves
                // the slot empty, so a later exception can still fill it.
                message.compareAndSet(null, t.getMessage());
            }
            if (stackTrace.get() == null) {
                stackTrace.compareAndSet(null, ExceptionUtil.getThrowableStackTrace(t, hideMessage));
            }
        }

        @Override
        public MonitorDataRow harvest() {
            // Returns null when nothing was thrown since the last harvest.
            if (count.get() == countOld) {
                return null;
            }
            MonitorDataRow row = new MonitorDataRow();
            // The returned value becomes the baseline for the next period's change.
            countOld = HarvestUtil.getMetricCount(count, countOld, "count", row);
            row.put("message", message.getAndSet(null));
            row.put("stackTrace", stackTrace.getAndSet(null));
            return row;
        }

        @Override
        public MonitorDataRow getStatus() {
            // Reports the running total and the current samples without clearing anything.
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", count.get());
            row.put("message", message.get());
            row.put("stackTrace", stackTrace.get());
            return row;
        }
    }
}
