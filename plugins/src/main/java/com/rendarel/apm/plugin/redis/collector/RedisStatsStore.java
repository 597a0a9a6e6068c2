/*
 * Hands out one RedisStats per action and host pair from a fixed grid of atomic cells, creating
 * each one lazily on first request. The registries in RedisDetailAggregator turn the action and
 * host strings into grid indexes, and clear swaps in a fresh empty grid.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.exception.ApmRuntimeException;
import com.rendarel.apm.bootstrap.plugin.common.StatsStore;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

public class RedisStatsStore implements StatsStore<RedisStats> {

    private final int maxActionCount;
    private final int maxHostCount;
    /**
     * Volatile so that every thread calling get sees a grid replaced by clear.
     */
    private volatile AtomicReference<RedisStats>[][] ref;

    RedisStatsStore(int maxActionCount, int maxHostCount) {
        this.maxActionCount = maxActionCount;
        this.maxHostCount = maxHostCount;
        initRef(maxActionCount, maxHostCount);
    }

    private void initRef(int maxActionCount, int maxHostCount) {
        AtomicReference<RedisStats>[][] grid = new AtomicReference[maxActionCount][maxHostCount];
        for (int i = 0; i < maxActionCount; i++) {
            for (int j = 0; j < maxHostCount; j++) {
                grid[i][j] = new AtomicReference<RedisStats>();
            }
        }
        ref = grid;
    }

    @Override
    public RedisStats get(PrimaryKey pks) {
        String action = pks.get(0);
        String host = pks.get(1);


        if (StringUtils.isBlank(action)) {
            throw new ApmRuntimeException("get status by primary key,but action is null");
        }
        if (StringUtils.isBlank(host)) {
            throw new ApmRuntimeException("get status by primary key,but host is null");
        }
        // Both indexes must be below the grid sizes given to the constructor. A -1 from either
        // registry makes get return null instead of a stats object.
        int actionIndex = RedisDetailAggregator.REDIS_ACTION_MAP.registerResource(action);
        int hostIndex = RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(host);

        if (actionIndex == -1 || hostIndex == -1) {
            return null;
        }

        AtomicReference<RedisStats> redisStatsRef = ref[actionIndex][hostIndex];

        RedisStats redisStats = redisStatsRef.get();

        if (redisStats != null) {
            return redisStats;
        } else {
            redisStats = new RedisStats();
            // When two threads race on an empty cell, only one compareAndSet succeeds. The losing
            // thread drops its own instance and returns the winner's, so all callers share one
            // RedisStats per cell.
            boolean suc = redisStatsRef.compareAndSet(null, redisStats);
            // 原子操作失败表示ref中的值已经被修改
            if (suc) {
                return redisStats;
            } else {
                return redisStatsRef.get();
            }
        }
    }

    public void clear() {
        initRef(maxActionCount, maxHostCount);

    }

}
