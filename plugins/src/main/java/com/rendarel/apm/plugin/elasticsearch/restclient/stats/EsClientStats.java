/*
 * Adds to the DefaultStats counters of one client, url and method the definitive failures, the
 * retried tries and two trace ids. Callers report through the setters and on* methods. harvest
 * returns the period's row with these values and resets them, while getStatus reads them without
 * resetting.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The calls of one client to one url with one method: the timing of DefaultStats, the calls that
 * failed for good, the failed tries that were retried, and one slow and one error trace id a period.
 */
public class EsClientStats extends DefaultStats {

    private final AtomicLong definitiveFailureCount = new AtomicLong(0);

    private final AtomicLong retryCount = new AtomicLong(0);

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    public void setSlowTraceId(String traceId) {
        // A null trace id leaves the last non-null one in place; among several non-null ids, the
        // latest wins.
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    public void onDefinitiveFailure(String traceId) {
        definitiveFailureCount.incrementAndGet();
        if (traceId != null) {
            // compareAndSet keeps the first error trace id of the period, whereas the slow trace
            // id keeps the latest.
            errorTraceId.compareAndSet(null, traceId);
        }
    }

    public void onTrackFailure() {
        retryCount.incrementAndGet();
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow row = super.harvest();
        // When the base row is null nothing here is reset, so the counts and ids carry over into
        // the next period's row.
        if (row == null) {
            return null;
        }
        row.put("definitiveFailureCount", definitiveFailureCount.getAndSet(0));
        row.put("retryCount", retryCount.getAndSet(0));
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("definitiveFailureCount", definitiveFailureCount.get());
        row.put("retryCount", retryCount.get());
        row.put("slowTraceId", slowTraceId.get());
        row.put("errorTraceId", errorTraceId.get());
        return row;
    }
}
