/*
 * Counts message pulls per clientId, group and queue. onStart keeps the stats entry and start time
 * in the inherited holders for the synchronous path. onStartAsync instead returns them in a map
 * that the caller carries until the matching async finally or error call.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqPullStats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RocketMqQueuePullAggregator extends RocketMqBasicPullAggregator {

    public void onStart(String clientId, String group, String queue) {
        if (!isEnable) {
            return;
        }

        // The key parts are in the same order as primaryKey: clientId, group, queue.
        RocketMqPullStats stats = getValue(new String[] {clientId, group, queue});
        stats.setClientId(clientId);
        long startTime = stats.onStart();

        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }
    
    /**
     * Returns a map with "stats" and "startTime" instead of storing them on the aggregator, so
     * concurrent async pulls do not share state. When disabled, it returns an empty map rather
     * than null.
     */
    public Map<String, Object> onStartAsync(String clientId, String group, String queue) {
        if (!isEnable) {
            return new HashMap<String, Object>();
        }

        RocketMqPullStats stats = getValue(new String[] {clientId, group, queue});
        stats.setClientId(clientId);
        long startTime = stats.onStart();
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("stats", stats);
        map.put("startTime", startTime);
        return map;
    }

    @Override
    protected Class<RocketMqPullStats> getValueType() {
        return RocketMqPullStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must match the three names that primaryKey lists.
        return 3;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("clientId", "group", "queue");
    }

    @Override
    public String getName() {
        return "queuePull";
    }
}
