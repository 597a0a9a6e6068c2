package com.rendarel.apm.bootstrap.plugin.mqtt.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The calls of one uri and message type: the parent's counts and times, with one slow trace id and
 * one error trace id per harvest period.
 */
public class MqttMsgInvocationStats extends DefaultSectionStats {

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    /**
     * Keeps the first error trace id of the period; the error itself is counted by onError().
     */
    public void onError(String traceId) {
        if (traceId != null) {
            errorTraceId.compareAndSet(null, traceId);
        }
    }

    public void setSlowTraceId(String traceId) {
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row != null) {
            row.put("slowTraceId", slowTraceId.getAndSet(null));
            row.put("errorTraceId", errorTraceId.getAndSet(null));
        }
        return row;
    }
}
