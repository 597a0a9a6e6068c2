/*
 * Hands out one RedisStats per action and host pair, created lazily in a fixed-size grid of
 * AtomicReferences. The grid is indexed by the ids that RedisDetailAggregator's action and
 * connection maps assign. clear replaces the whole grid at once instead of resetting cells.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.common.StatsStore;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

public class RedisStatsStore implements StatsStore<RedisStats> {
    private static final Logger LOGGER = LogFactory.getLogger();
    private final int maxActionCount;
    private final int maxHostCount;
    /**
     * The field is volatile because clear swaps in a new array, and readers on other threads must
     * see the new one.
     */
    private volatile AtomicReference<RedisStats>[][] ref;

    RedisStatsStore(int maxActionCount, int maxHostCount) {
        this.maxActionCount = maxActionCount;
        this.maxHostCount = maxHostCount;
        initRef(maxActionCount, maxHostCount);
    }

    private void initRef(int maxActionCount, int maxHostCount) {
        AtomicReference<RedisStats>[][] newRef = new AtomicReference[maxActionCount][maxHostCount];
        for (int i = 0; i < maxActionCount; i++) {
            for (int j = 0; j < maxHostCount; j++) {
                newRef[i][j] = new AtomicReference<RedisStats>();
            }
        }
        ref = newRef;
    }

    @Override
    public RedisStats get(PrimaryKey pks) {
        // Action is key part 0 and host is key part 1. Blank values are only logged and are still
        // registered below.
        String action = pks.get(0);
        String host = pks.get(1);
        if (StringUtils.isBlank(action)) {
            LOGGER.severe("get status by primary key,but action is null");
        }
        if (StringUtils.isBlank(host)) {
            LOGGER.severe("get status by primary key,but host is null");
        }
        int actionIndex = RedisDetailAggregator.REDIS_ACTION_MAP.registerResource(action);
        int hostIndex = RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(host);
        // If either map returns -1, no cell is used and null is returned, so callers must handle
        // null.
        if (actionIndex == -1 || hostIndex == -1) {
            return null;
        }

        AtomicReference<RedisStats> redisStatsRef = ref[actionIndex][hostIndex];
        RedisStats redisStats = redisStatsRef.get();
        if (redisStats != null) {
            return redisStats;
        } else {
            redisStats = new RedisStats();
        }

        // Racing callers each build a RedisStats, but only one compareAndSet succeeds. The losers
        // drop theirs and return the winner's, so each cell holds one shared instance.
        boolean suc = redisStatsRef.compareAndSet(null, redisStats);
        if (suc) {
            return redisStats;
        } else {
            return redisStatsRef.get();
        }
    }

    /**
     * Stats already handed out stay with their holders, but get no longer returns them; the next
     * get for a pair creates a fresh RedisStats.
     */
    public void clear() {
        initRef(maxActionCount, maxHostCount);
    }
}
