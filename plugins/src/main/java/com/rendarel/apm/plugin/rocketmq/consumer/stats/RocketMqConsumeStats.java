/*
 * Adds consumer counters for messages consumed, bytes consumed and reconsume times to the parent
 * invoke stats. Callers add to them from any thread. getStatus reports running totals, while
 * harvest reports only the increase since the previous harvest, measured against the volatile *Old
 * baselines.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rocketmq.common.stats.RocketMqInvokeStats;

import java.util.concurrent.atomic.AtomicLong;

public class RocketMqConsumeStats extends RocketMqInvokeStats {

    /**
     * Counter values taken at the last harvest; each harvest subtracts these to get the increase
     * for its interval.
     */
    private volatile long consumedMsgCountOld;
    private volatile long consumedBytesOld;
    private volatile long reconsumeTimesOld;
    private final AtomicLong consumedMsgCount = new AtomicLong();
    private final AtomicLong consumedBytes = new AtomicLong();
    private final AtomicLong reconsumeTimes = new AtomicLong();


    public void incrementConsumedMsgCount(int count) {
        consumedMsgCount.addAndGet(count);
    }

    public void incrementConsumedBytesCount(int count) {
        consumedBytes.addAndGet(count);
    }

    public void incrementReconsumeTimes(int count) {
        reconsumeTimes.addAndGet(count);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("consumedMsgCount", consumedMsgCount.get());
        row.put("consumedBytes", consumedBytes.get());
        row.put("reconsumeTimes", reconsumeTimes.get());
        return row;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {

        // Counters are read before the parent harvest, and this same snapshot becomes the next
        // baseline, so increments arriving after the read appear in the next interval instead of
        // being lost.
        long consumedMsgCountNew = consumedMsgCount.get();
        long consumedBytesNew = consumedBytes.get();
        long reconsumeTimesNew = reconsumeTimes.get();
        MonitorDataRow row = super.harvest(newRanges);
        if (row != null) {
            // Example: 120 consumed now and 100 at the last harvest gives 20 for this interval.
            row.put("consumedMsgCount", consumedMsgCountNew - consumedMsgCountOld);
            row.put("consumedBytes", consumedBytesNew - consumedBytesOld);
            row.put("reconsumeTimes", reconsumeTimesNew - reconsumeTimesOld);
        }

        // The baseline advances even when the parent returns null, so that interval's increase is
        // never reported.
        consumedMsgCountOld = consumedMsgCountNew;
        consumedBytesOld = consumedBytesNew;
        reconsumeTimesOld = reconsumeTimesNew;
        return row;
    }

}
