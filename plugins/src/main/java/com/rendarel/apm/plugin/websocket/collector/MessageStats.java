/*
 * Per-URL counters for WebSocket traffic and session lifecycle, layered on the inherited UrlStats
 * counters. getStatus reads a snapshot without changing anything, while harvest reads and zeroes
 * the counters for the next interval; both drop the inherited concurrentMax column.
 */
package com.rendarel.apm.plugin.websocket.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class MessageStats extends UrlStats {
    private final AtomicLong traffic = new AtomicLong(0);
    private final AtomicInteger createSessionCount = new AtomicInteger(0);
    private final AtomicInteger closeSessionCount = new AtomicInteger(0);
    /**
     * Holds only the most recent close reason; an earlier reason in the same interval is
     * overwritten.
     */
    private final AtomicReference<String> closeReason = new AtomicReference<String>();

    public void createSession() {
        createSessionCount.incrementAndGet();
    }

    public void closeSession(String closeReasonStr) {
        closeSessionCount.incrementAndGet();
        closeReason.set(closeReasonStr);
    }

    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }

    /**
     * The unit is whatever the caller passes: characters for text messages, bytes for binary ones.
     */
    public void incrementTraffic(long trafficCount) {
        traffic.addAndGet(trafficCount);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow mdr = super.getStatus();
        mdr.add("traffic", traffic.get());
        mdr.add("createSessionCount", createSessionCount.get());
        mdr.add("closeSessionCount", closeSessionCount.get());
        mdr.add("closeReason", closeReason.get());
        mdr.remove("concurrentMax");
        return mdr;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow mdr = super.harvest(newRanges);
        // When the parent reports nothing, these counters are left untouched and carry over into
        // the next harvest.
        if (mdr == null) {
            return null;
        }
        // getAndSet reads and resets in one atomic step, so an update that arrives during harvest
        // is counted in the next interval instead of being lost.
        mdr.add("traffic", traffic.getAndSet(0));
        mdr.add("createSessionCount", createSessionCount.getAndSet(0));
        mdr.add("closeSessionCount", closeSessionCount.getAndSet(0));
        mdr.add("closeReason", closeReason.getAndSet(null));
        mdr.remove("concurrentMax");
        return mdr;
    }

}
