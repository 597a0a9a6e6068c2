/*
 * Tracks transactional publishes per client id and group. onStart binds the stats for that key to
 * the thread so the inherited error and finally methods can finish the timing.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.producer.stats.RocketMqPublishStats;

import java.util.Arrays;
import java.util.List;

public class RocketMqTransactionAggregator extends RocketMqBasicPublishAggregator {
    public void onStart(final String clientId, final String group) {
        if (!isEnable) {
            return;
        }

        final RocketMqPublishStats stats = getValue(clientId, group);
        stats.setClientId(clientId);
        long startTime = stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    /**
     * Two, matching the two arguments to getValue in onStart and the two names in primaryKey.
     */
    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("clientId", "group");
    }

    @Override
    protected Class<RocketMqPublishStats> getValueType() {
        return RocketMqPublishStats.class;
    }

    @Override
    public String getName() {
        return "transactionPublish";
    }
}
