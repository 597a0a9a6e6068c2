/*
 * Extends the base invoke stats with consumer-side counters: messages consumed, bytes consumed,
 * the largest single message, manual acks, rejects and requeues. The increment methods add to
 * atomic counters and can be called from any thread. getStatus reports the running totals. harvest
 * reports how much each counter grew since the previous harvest, using the "old" fields as the
 * baseline. maxSingleMsgBytes is the one exception: both methods report it as-is, not as a
 * difference, and nothing here resets it.
 */
package com.rendarel.apm.plugin.rabbitmq.bpreload;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.plugin.rabbitmq.apreload.RabbitMqInvokeStats;

import java.util.concurrent.atomic.AtomicLong;

public class RabbitMqConsumeInvokeStats extends RabbitMqInvokeStats {

    /* 上次收集的值 */
    private volatile long consumedMsgCountOld;
    private volatile long consumedBytesOld;
    private volatile long manualAckCountOld;
    private volatile long rejectCountOld;
    private volatile long requeueCountOld;

    private final AtomicLong consumedMsgCount = new AtomicLong();
    private final AtomicLong consumedBytes = new AtomicLong();
    /**
     * Unlike the other counters, this value is not added to; it is updated through
     * ConcurrentUtil.setMaxValue.
     */
    private final AtomicLong maxSingleMsgBytes = new AtomicLong();
    private final AtomicLong manualAckCount = new AtomicLong();
    private final AtomicLong rejectCount = new AtomicLong();
    private final AtomicLong requeueCount = new AtomicLong();

    public void incrementConsumedMsgCount(){
        consumedMsgCount.incrementAndGet();
    }

    public void incrementConsumedBytesCount(int count){
        consumedBytes.addAndGet(count);
    }

    public void setMaxSingleMsgBytes(int msgBytes){
        ConcurrentUtil.setMaxValue(maxSingleMsgBytes, msgBytes);
    }

    public void incrementManualAckCount(int count){
        manualAckCount.addAndGet(count);
    }

    public void incrementRejectCount(int count){
        rejectCount.addAndGet(count);
    }

    public void incrementRequeueCount(int count){
        requeueCount.addAndGet(count);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("consumedMsgCount", consumedMsgCount.get());
        row.put("consumedBytes", consumedBytes.get());
        row.put("maxSingleMsgBytes", maxSingleMsgBytes.get());
        row.put("manualAckCount", manualAckCount.get());
        row.put("rejectCount", rejectCount.get());
        row.put("requeueCount", requeueCount.get());
        return row;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // Each counter is read once, before super.harvest, so the value reported and the value
        // stored as the new baseline are the same number. An increment that lands after this read
        // is counted by the next harvest.
        long consumedMsgCountNew = consumedMsgCount.get();
        long consumedBytesNew = consumedBytes.get();
        long manualAckCountNew = manualAckCount.get();
        long rejectCountNew = rejectCount.get();
        long requeueCountNew = requeueCount.get();
        MonitorDataRow row = super.harvest(newRanges);
        // The baselines below are moved even when the base class returns no row, so the growth in
        // that interval is not carried into the next report.
        if (row != null) {
            // For example, if the count was 100 at the previous harvest and is 130 now, this row
            // gets 30 and the baseline becomes 130.
            row.put("consumedMsgCount", consumedMsgCountNew - consumedMsgCountOld);
            row.put("consumedBytes", consumedBytesNew - consumedBytesOld);
            row.put("maxSingleMsgBytes", maxSingleMsgBytes.get());
            row.put("manualAckCount", manualAckCountNew - manualAckCountOld);
            row.put("rejectCount", rejectCountNew - rejectCountOld);
            row.put("requeueCount", requeueCountNew - requeueCountOld);
        }
        consumedMsgCountOld = consumedMsgCountNew;
        consumedBytesOld = consumedBytesNew;
        manualAckCountOld = manualAckCountNew;
        rejectCountOld = rejectCountNew;
        requeueCountOld = requeueCountNew;
        return row;
    }
}
