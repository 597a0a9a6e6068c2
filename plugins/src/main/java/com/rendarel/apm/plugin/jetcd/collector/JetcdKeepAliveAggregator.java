/*
 * Counts and times keep-alive operations per identifier, stored under the single primary-key
 * column "observers". onStart looks up the stats entry and saves it, with its start time, in
 * ThreadLocals. onError and onFinally read these back on the same thread, and onFinally clears
 * both after timing. A true result from JetcdStats.onFinally marks the thread's current trace id
 * as the slow trace.
 */
package com.rendarel.apm.plugin.jetcd.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.CollectorNames;
import com.rendarel.apm.plugin.jetcd.stats.JetcdStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JetcdKeepAliveAggregator extends UrlAggregator<JetcdStats> {

    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<JetcdStats> statsLocal = new ThreadLocal<JetcdStats>();

    @Override
    public void parseParameters(Map<String, String> parameters) {}


    /**
     * Saves only when enabled; a nested call on the same thread overwrites the outer call's saved
     * values.
     */
    public void onStart(String identifier) {
        if (!isEnable) {
            return;
        }
        final JetcdStats stats = getValue(identifier);
        final long startTime = stats.onStart();

        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }
        final JetcdStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError(errorTraceId);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }
        final JetcdStats stats = statsLocal.get();
        final Long startTime = startTimeLocal.get();

        // Both slots must be set, so a Finally with no matching Start on this thread records
        // nothing but still clears the slots.
        if (stats != null && startTime != null) {
            final long timeUsed = System.nanoTime() - startTime;
            if(stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }

        // startTime and stats ThreadLocal must be removed!!!
        statsLocal.remove();
        startTimeLocal.remove();

    }

    @Override
    protected Class<JetcdStats> getValueType() {
        return JetcdStats.class;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("observers");
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }


    @Override
    public String getUrlKey() {
        return "observers";
    }


    @Override
    public String getName() {
        return CollectorNames.KEEPALIVE;
    }
    
}
