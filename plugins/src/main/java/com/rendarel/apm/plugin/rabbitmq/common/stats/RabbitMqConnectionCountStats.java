/*
 * Counts connection and channel open and close events for one connection label and reports them in
 * two ways: getStatus gives running totals since creation, while harvest gives the change since
 * the previous harvest. Callers add to the four atomic counters through the increment methods, and
 * only harvest reads and advances the matching volatile snapshot fields. Both reports also include
 * live connection and channel counts, looked up from RabbitConnectionCounter by the connection
 * label, which falls back to "unknown" when unset.
 */
package com.rendarel.apm.plugin.rabbitmq.common.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.plugin.rabbitmq.RabbitConnectionCounter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * @Description : 连接数统计类. <br>
 *              com.rendarel.apm.plugin.rabbitmq.common.stats. <br>
 */
public class RabbitMqConnectionCountStats implements StatsBase {
    /**
     * Snapshots of each counter as read by the last harvest. They start at zero, so the first
     * harvest reports the whole total.
     */
    protected volatile long connectionCreatedOld;
    protected volatile long connectionClosedOld;
    protected volatile long channelCreatedOld;
    protected volatile long channelClosedOld;

    /**
     * Running totals that are never reset. addAndGet lets threads add concurrently, and a negative
     * count lowers the total.
     */
    protected final AtomicLong connectionCreated = new AtomicLong();
    protected final AtomicLong connectionClosed = new AtomicLong();
    protected final AtomicLong channelCreated = new AtomicLong();
    protected final AtomicLong channelClosed = new AtomicLong();

    /**
     * Label used to look up live counts. Both reports replace a null with "unknown" and keep it,
     * so getConnection returns "unknown" afterwards.
     */
    private String connection;

    public void incrementConnectionCreatedCount(int count) {
        connectionCreated.addAndGet(count);
    }

    public void incrementConnectionClosedCount(int count) {
        connectionClosed.addAndGet(count);
    }

    public void incrementChannelCreatedCount(int count) {
        channelCreated.addAndGet(count);
    }

    public void incrementChannelClosedCount(int count) {
        channelClosed.addAndGet(count);
    }

    public MonitorDataRow getStatus() {
        MonitorDataRow stats = new MonitorDataRow();
        if (connection == null) {
            connection ="unknown";
        }
        stats.put("connectionCount", RabbitConnectionCounter.getConnectionCount(connection));
        stats.put("channelCount", RabbitConnectionCounter.getChannelCount(connection));
        stats.put("connectionCreated", connectionCreated.get());
        stats.put("connectionClosed", connectionClosed.get());
        stats.put("channelCreated", channelCreated.get());
        stats.put("channelClosed", channelClosed.get());

        return stats;
    }

    public MonitorDataRow harvest() {
        // Each counter is read once into a local, so the delta reported and the snapshot stored
        // use the same value. Increments that land after these reads show up in the next harvest.
        // Example: connectionCreated is 12 and the old snapshot is 5, so 7 is reported and 12 is
        // stored.
        long connectionCreatedNew = connectionCreated.get();
        long connectionClosedNew = connectionClosed.get();
        long channelCreatedNew = channelCreated.get();
        long channelClosedNew = channelClosed.get();

        MonitorDataRow addtionalStats = new MonitorDataRow();
        if (connection == null) {
            connection ="unknown";
        }
        addtionalStats.put("connectionCount", RabbitConnectionCounter.getConnectionCount(connection));
        addtionalStats.put("channelCount", RabbitConnectionCounter.getChannelCount(connection));
        addtionalStats.put("connectionCreated", connectionCreatedNew - connectionCreatedOld);
        addtionalStats.put("connectionClosed", connectionClosedNew - connectionClosedOld);
        addtionalStats.put("channelCreated", channelCreatedNew - channelCreatedOld);
        addtionalStats.put("channelClosed", channelClosedNew - channelClosedOld);

        // Advancing the snapshots after the row is built makes the next harvest report only new
        // events. Without this step, each harvest would repeat earlier counts.
        connectionCreatedOld = connectionCreatedNew;
        connectionClosedOld = connectionClosedNew;
        channelCreatedOld = channelCreatedNew;
        channelClosedOld = channelClosedNew;

        return addtionalStats;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }
}
