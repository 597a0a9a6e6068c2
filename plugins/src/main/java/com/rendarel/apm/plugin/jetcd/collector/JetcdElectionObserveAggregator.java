/*
 * Times election observe operations per listener key. The matched stats entry and its start time
 * are kept in ThreadLocals between onStart and onFinally, so both calls must run on the same
 * thread. When JetcdStats.onFinally returns true, onFinally records the thread's current trace id
 * as the slow trace and then clears both slots. While the aggregator is disabled, every method
 * returns without touching the slots.
 */
package com.rendarel.apm.plugin.jetcd.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.CollectorNames;
import com.rendarel.apm.plugin.jetcd.stats.JetcdStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JetcdElectionObserveAggregator extends UrlAggregator<JetcdStats> {

    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    private final ThreadLocal<JetcdStats> statsLocal = new ThreadLocal<JetcdStats>();

    @Override
    public void parseParameters(Map<String, String> parameters) {
    }


    /**
     * A second onStart on the same thread before onFinally overwrites the first call's stats and
     * start time.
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

    /**
     * Does nothing if no onStart ran on this thread, because the stats slot is then empty.
     */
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
        // A single column, matching primaryKeyLength 1 and getUrlKey.
        return Arrays.asList("listener");
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }


    @Override
    public String getUrlKey() {
        return "listener";
    }


    @Override
    public String getName() {
        return CollectorNames.ELECTION_OBSERVE;
    }
    
}
