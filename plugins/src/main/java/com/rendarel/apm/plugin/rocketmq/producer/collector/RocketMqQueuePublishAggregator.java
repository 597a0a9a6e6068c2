/*
 * Counts publishes per client id, group and queue. onStart binds the stats for that key to the
 * current thread so the inherited count, error and finally methods act on the same object.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.producer.stats.RocketMqPublishStats;

import java.util.Arrays;
import java.util.List;

public class RocketMqQueuePublishAggregator extends RocketMqBasicPublishAggregator {
    public void onStart(final String clientId, final String group,
                        final String queue) {
        if (!isEnable) {
            return;
        }

        final RocketMqPublishStats stats = getValue(clientId, group, queue);
        stats.setClientId(clientId);
        long startTime = stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    /**
     * This must match the three values given to getValue in onStart and the three names returned
     * by primaryKey.
     */
    @Override
    protected int primaryKeyLength() {
        return 3;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("clientId", "group", "queue");
    }

    @Override
    protected Class<RocketMqPublishStats> getValueType() {
        return RocketMqPublishStats.class;
    }

    @Override
    public String getName() {
        return "queuePublish";
    }
}
