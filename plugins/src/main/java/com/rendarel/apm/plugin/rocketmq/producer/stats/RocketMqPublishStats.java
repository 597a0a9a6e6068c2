/*
 * Adds cumulative published-message and published-byte counters to the common invoke statistics.
 * getStatus reports the running totals. harvest reports only the growth since the previous
 * harvest, using volatile snapshot fields as the baseline.
 */
package com.rendarel.apm.plugin.rocketmq.producer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rocketmq.common.stats.RocketMqInvokeStats;

import java.util.concurrent.atomic.AtomicLong;

public class RocketMqPublishStats extends RocketMqInvokeStats {

    /**
     * These hold the counter values taken at the last harvest and serve as the baseline for the
     * next delta.
     */
    private volatile long publishedMsgCountOld;
    private volatile long publishedBytesOld;
    private final AtomicLong publishedMsgCount = new AtomicLong();
    private final AtomicLong publishedBytes = new AtomicLong();

    public void incrementPublishedMsgCount(int count) {
        publishedMsgCount.addAndGet(count);
    }

    public void incrementPublishedBytesCount(int count) {
        publishedBytes.addAndGet(count);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow monitorDataRow = super.getStatus();
        monitorDataRow.put("publishedMsgCount", publishedMsgCount.get());
        monitorDataRow.put("publishedBytes", publishedBytes.get());
        return monitorDataRow;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // The counters are read before super.harvest, so increments that arrive during the harvest
        // count toward the next interval.
        long publishedMsgCountNew = publishedMsgCount.get();
        long publishedBytesNew = publishedBytes.get();
        MonitorDataRow monitorDataRow = super.harvest(newRanges);

        if (monitorDataRow != null) {
            // For example, a baseline of 100 and a current count of 130 reports 30.
            monitorDataRow.put("publishedMsgCount", publishedMsgCountNew - publishedMsgCountOld);
            monitorDataRow.put("publishedBytes", publishedBytesNew - publishedBytesOld);
        }

        // The baseline advances even when the row is null, so those counts are never reported
        // later.
        publishedMsgCountOld = publishedMsgCountNew;
        publishedBytesOld = publishedBytesNew;
        return monitorDataRow;
    }
}
