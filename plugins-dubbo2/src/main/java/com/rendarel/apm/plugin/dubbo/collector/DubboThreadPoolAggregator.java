/*
 * Tracks up to eight Dubbo thread pools by pool id, binding each registered ThreadPoolExecutor and
 * its pool type to its own stats object. Pools are read one at a time by id through getStatus, or
 * all together through harvest, which getAllStatus simply calls. Each row comes from the pool
 * stats' harvest, and only the full listing tags it with its poolId.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * DUBBO 线程池的信息聚合
 */
public class DubboThreadPoolAggregator extends AbstractAggregator {

    private static final int MAX_SIZE = 8;

    private static final String DUBBO_AGGREGATE_KEY_POOL_ID = "poolId";

    private ConcurrentMap<String, DubboThreadPoolStats> valueStats = new ConcurrentHashMap<String, DubboThreadPoolStats>(
            16);

    @Override
    public String getName() {
        return "threadPool";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    /**
     * 开始监控线程池的信息
     * 
     * @param poolId
     * @param pool
     * @param poolType
     */
    public void register(String poolId, ThreadPoolExecutor pool, String poolType) {
        // Once eight ids are held, every later call is ignored, including one for an id already
        // present, so that binding is not refreshed.
        if (valueStats.size() < MAX_SIZE) {
            // putIfAbsent keeps an existing stats object, so registering an id again rebinds that
            // same object to the new pool.
            valueStats.putIfAbsent(poolId, new DubboThreadPoolStats());
            valueStats.get(poolId).bind(pool, poolType);
        }
    }

    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        MonitorDataRow dataRow = null;
        String poolId = primaryKeyMap.get(DUBBO_AGGREGATE_KEY_POOL_ID);
        if (StringUtils.isBlank(poolId)) {
            return dataRow;
        }
        DubboThreadPoolStats poolStats = valueStats.get(poolId);
        if (poolStats == null) {
            return dataRow;
        }
        // Unlike the rows from harvest, this row does not carry the poolId.
        return poolStats.harvest();
    }

    public List<MonitorDataRow> getAllStatus() {
        return harvest();
    }

    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> poolList = new ArrayList<MonitorDataRow>();
        for (Map.Entry<String, DubboThreadPoolStats> entry : valueStats.entrySet()) {
            MonitorDataRow dataRow = entry.getValue().harvest();
            dataRow.put(DUBBO_AGGREGATE_KEY_POOL_ID, entry.getKey());
            poolList.add(dataRow);
        }
        return poolList;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    public void clear() {
        // Only the base class's full flags are reset; registered pools stay in place.
        setFull(false);
        setFullOutputted(false);
    }

}
