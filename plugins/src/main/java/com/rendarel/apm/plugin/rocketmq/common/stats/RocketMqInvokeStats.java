package com.rendarel.apm.plugin.rocketmq.common.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The timing of the publish, consume or pull calls of one key (client id, group, topic, queue,
 * broker), with one slow and one error trace id a period, and the pids of the client id.
 */
public class RocketMqInvokeStats extends DefaultSectionStats {

    private volatile String clientId;

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    public void setClientId(String clientId) {
        this.clientId = clientId;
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
        row.put("pid", RocketMqPidMapper.getPid(clientId));
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("slowTraceId", slowTraceId.get());
        row.put("errorTraceId", errorTraceId.get());
        row.put("pid", RocketMqPidMapper.getPid(clientId));
        return row;
    }
}
