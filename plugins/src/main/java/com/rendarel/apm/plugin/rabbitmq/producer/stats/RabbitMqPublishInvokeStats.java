/*
 * Adds publish counters to the RabbitMQ invoke stats: callers record each message's count, its
 * byte size and a candidate for the largest single message. getStatus reports running totals.
 * harvest reports count and bytes as deltas since the previous harvest, plus the current maximum.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.plugin.rabbitmq.apreload.RabbitMqInvokeStats;

import java.util.concurrent.atomic.AtomicLong;

public class RabbitMqPublishInvokeStats extends RabbitMqInvokeStats {
    /**
     * Total seen at the last harvest; only harvest writes these snapshots.
     */
    private volatile long publishedMsgCountOld;

    private volatile long publishedBytesOld;

    private final AtomicLong publishedMsgCount = new AtomicLong();

    private final AtomicLong publishedBytes = new AtomicLong();

    /**
     * Largest message size recorded so far; harvest never resets it.
     */
    private final AtomicLong maxSingleMsgBytes = new AtomicLong();

    public void incrementPublishedMsgCount() {
        publishedMsgCount.incrementAndGet();
    }

    public void incrementPublishedBytesCount(int size) {
        publishedBytes.addAndGet(size);
    }

    public void setMaxSingleMsgBytes(int maxSingleMsgBytes) {
        ConcurrentUtil.setMaxValue(this.maxSingleMsgBytes, maxSingleMsgBytes);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow status = super.getStatus();
        status.put("publishedMsgCount", publishedMsgCount.get());
        status.put("publishedBytes", publishedBytes.get());
        status.put("maxSingleMsgBytes", maxSingleMsgBytes.get());
        return status;
    }

    @Override
    public MonitorDataRow harvest(int[] bounds) {
        // Totals are read once, before super.harvest, so the reported delta and the new snapshot
        // share the same values; e.g. old 10, new 25 reports 15 and stores 25.
        long publishedMsgCountNew = publishedMsgCount.get(),
                publishedBytesNew = publishedBytes.get();
        MonitorDataRow record = super.harvest(bounds);

        // Counts are reported as the difference since the previous harvest
        if (record != null) {
            record.put("publishedMsgCount", publishedMsgCountNew
                    - publishedMsgCountOld);
            record.put("publishedBytes", publishedBytesNew - publishedBytesOld);
            record.put("maxSingleMsgBytes", maxSingleMsgBytes.get());
        }

        // Snapshots advance even when record is null, so counts from that interval are not
        // reported in a later delta.
        publishedMsgCountOld = publishedMsgCountNew;
        publishedBytesOld = publishedBytesNew;
        return record;
    }
}
