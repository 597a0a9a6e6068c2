package com.rendarel.apm.plugin.rabbitmq.apreload;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The timing of the publish or consume calls of one key (connection, exchange, consumer), with one
 * slow and one error trace id a period.
 */
public class RabbitMqInvokeStats extends DefaultSectionStats {

    protected String connection;

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setSlowTraceId(String traceId) {
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    /**
     * Counts a failed call; the first trace id of the period is kept.
     */
    public void onError(String traceId) {
        onError();
        if (traceId != null) {
            errorTraceId.compareAndSet(null, traceId);
        }
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("slowTraceId", slowTraceId.get());
        row.put("errorTraceId", errorTraceId.get());
        return row;
    }
}
