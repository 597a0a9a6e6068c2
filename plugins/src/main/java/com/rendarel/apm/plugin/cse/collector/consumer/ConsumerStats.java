package com.rendarel.apm.plugin.cse.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The calls of one ServiceComb operation made by this consumer, with the trace ids of the period's
 * last failed and slowest calls.
 */
public class ConsumerStats extends DefaultStats {

    /**
     * The last writer in a period wins.
     */
    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    public void setErrorTraceId(String traceId) {
        errorTraceId.set(traceId);
    }

    public void setSlowTraceId(String traceId) {
        slowTraceId.set(traceId);
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow row = super.harvest();
        // The ids are cleared only when a row is harvested. A period with no row keeps them for
        // the next one.
        if (row != null) {
            row.put("errorTraceId", errorTraceId.getAndSet(null));
            row.put("slowTraceId", slowTraceId.getAndSet(null));
        }
        return row;
    }
}
