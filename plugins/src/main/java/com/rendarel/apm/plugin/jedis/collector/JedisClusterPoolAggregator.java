/*
 * Keeps one GenericObjectPoolStats per pool id, up to 512 ids, and publishes them under the
 * "jedisPool" name. register binds pools as they are created. getStatus harvests a single pool
 * looked up by the "pool" key, while harvest goes through every entry and tags each row with its
 * id. Both paths move the delta baselines of the stats they read, so querying one pool between
 * full harvests shrinks the counts that the next full harvest reports for it.
 */
package com.rendarel.apm.plugin.jedis.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class JedisClusterPoolAggregator extends AbstractAggregator {

    private static final int MAX_SIZE = 512;
    private static final String JEDIS_AGGREGATE_KEY_POOL_ID = "pool";

    private ConcurrentMap<String, GenericObjectPoolStats> valueStats = new ConcurrentHashMap<String, GenericObjectPoolStats>(16);

    @Override
    public String getName() {
        return "jedisPool";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    public void register(String poolId, GenericObjectPool pool) {
        // When 512 ids are already held, the call does nothing, even for an id that is already
        // present, so that id's pool is not rebound.
        if (valueStats.size() < MAX_SIZE) {
            // putIfAbsent keeps the existing stats for a known id, so registering it again only
            // binds the new pool and keeps its baselines.
            valueStats.putIfAbsent(poolId, new GenericObjectPoolStats());
            valueStats.get(poolId).bind(pool);
        }
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        MonitorDataRow dataRow = null;
        String poolId = primaryKeyMap.get(JEDIS_AGGREGATE_KEY_POOL_ID);
        // A missing or blank id returns null, as does an id that was never registered.
        if (StringUtils.isBlank(poolId)) {
            return dataRow;
        }
        GenericObjectPoolStats poolStats = valueStats.get(poolId);
        if (poolStats == null) {
            return dataRow;
        }
        dataRow = poolStats.harvest();
        return dataRow;
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        return harvest();
    }

    @Override
    public List<MonitorDataRow> harvest() {
		// While the collector is disabled this returns null rather than an empty list, and no
		// baselines move.
		if(!JedisCollector.getInstance().isEnable()){
			return null;
		}

        List<MonitorDataRow> poolList = new ArrayList<MonitorDataRow>();
        for (Map.Entry<String, GenericObjectPoolStats> entry : valueStats.entrySet()) {
            MonitorDataRow dataRow = entry.getValue().harvest();
            // The pool id is added to the row here, so rows from getStatus do not carry it.
            dataRow.put(JEDIS_AGGREGATE_KEY_POOL_ID, entry.getKey());
            poolList.add(dataRow);
        }
        return poolList;
    }

    @Override
    public void clear() {
        // Only the full flags are reset; registered pools and their baselines remain.
        this.setFull(false);
        this.setFullOutputted(false);
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }
}
