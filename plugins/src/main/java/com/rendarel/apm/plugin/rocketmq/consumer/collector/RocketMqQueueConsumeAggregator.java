/*
 * Counts push consumption per clientId, group and queue. onStart fetches the stats entry for that
 * three-part key, records a start on it, and keeps the entry and its start time in the inherited
 * statsLocal and startTimeLocal holders.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqConsumeStats;

import java.util.Arrays;
import java.util.List;

public class RocketMqQueueConsumeAggregator extends RocketMqBasicConsumeAggregator {

    /**
     * Does nothing when disabled, so later calls for the same consume find no entry stored by this
     * call.
     */
    public void onStart(String clientId, String group, String queue) {
        if (!isEnable) {
            return;
        }

        RocketMqConsumeStats stats = getValue(new String[] {clientId, group, queue});
        stats.setClientId(clientId);
        long startTime = stats.onStart();

        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    @Override
    protected Class<RocketMqConsumeStats> getValueType() {
        return RocketMqConsumeStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must match the three names that primaryKey returns and the three parts passed to
        // getValue.
        return 3;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("clientId", "group", "queue");
    }

    @Override
    public String getName() {
        return "queueConsume";
    }
}
