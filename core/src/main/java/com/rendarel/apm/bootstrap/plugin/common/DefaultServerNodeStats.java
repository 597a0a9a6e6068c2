package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The timing of the calls to one server node, with the trace ids of the period's slowest call and
 * of an error.
 */
public class DefaultServerNodeStats extends DefaultSectionStats {

    /**
     * Set only through setSlowTraceId and cleared at each harvest.
     */
    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    /**
     * Counts an error; a blank trace id leaves the last one in place.
     */
    public void onError(String traceId) {
        onError();
        if (!StringUtils.isBlank(traceId)) {
            errorTraceId.set(traceId);
        }
    }

    public void setSlowTraceId(String traceId) {
        // A null trace id keeps the earlier one.
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // When there is no row, both trace ids stay for the next harvest.
        if (row == null) {
            return null;
        }
        // getAndSet clears each id, so a period never reports an earlier period's ids.
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        // Read without clearing, unlike harvest.
        row.put("slowTraceId", slowTraceId.get());
        row.put("errorTraceId", errorTraceId.get());
        return row;
    }
}
