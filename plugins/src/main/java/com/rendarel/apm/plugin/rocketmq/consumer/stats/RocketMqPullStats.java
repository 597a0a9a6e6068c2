/*
 * Adds pull counters for message count and bytes to the parent invoke stats; getStatus gives their
 * running totals, and harvest gives only the increase since the last harvest.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rocketmq.common.stats.RocketMqInvokeStats;

import java.util.concurrent.atomic.AtomicLong;

public class RocketMqPullStats extends RocketMqInvokeStats {

    /**
     * Baselines from the last harvest, which the next harvest subtracts.
     */
    private volatile long pulledMsgCountOld;
    private volatile long pulledBytesOld;

    private final AtomicLong pulledMsgCount = new AtomicLong();
    private final AtomicLong pulledBytes = new AtomicLong();

    public void incrementPulledMsgCount(int count) {
        pulledMsgCount.addAndGet(count);
    }

    public void incrementPulledMsgBytes(int count) {
        pulledBytes.addAndGet(count);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("pulledMsgCount", pulledMsgCount.get());
        row.put("pulledBytes", pulledBytes.get());
        return row;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // Snapshot taken before the parent harvest and reused as the new baseline, so pulls
        // counted in the meantime fall into the next interval.
        long pulledMsgCountNew = pulledMsgCount.get();
        long pulledMsgBytesNew = pulledBytes.get();
        MonitorDataRow row = super.harvest(newRanges);
        if (row != null) {
            row.put("pulledMsgCount", pulledMsgCountNew - pulledMsgCountOld);
            row.put("pulledBytes", pulledMsgBytesNew - pulledBytesOld);
        }
        // The baseline advances even when the parent yields a null row, which drops that
        // interval's increase.
        pulledMsgCountOld = pulledMsgCountNew;
        pulledBytesOld = pulledMsgBytesNew;
        return row;
    }

}
