/*
 * After Jedis renews cluster slots, this collects the addresses of nodes whose pool serves at
 * least one slot. It reports them to JedisCollector.onClusterSwitch. The first field exposed
 * through AttributeAccess is read as the map from node address to pool, and the second as the map
 * from slot to pool.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPool;

public class RenewClusterSlotsInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[]{};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (object instanceof AttributeAccess) {
            AttributeAccess cache = (AttributeAccess) object;
            // 所有的nodes hostAndPort
            Set<String> nodeSet = new HashSet<String>();
            Object[] fieldObjects = cache.getLopsFileds();
            Map<String, JedisPool> nodes = (Map<String, JedisPool>) fieldObjects[0];
            Map<Integer, JedisPool> slots = (Map<Integer, JedisPool>) fieldObjects[1];
            // Each slot's pool is compared by equals against every node entry, so a node whose
            // pool serves no slot is left out. The cost is slots × nodes, for example 16384 × 6 =
            // 98,304 comparisons. The set removes repeats because many slots share one pool.
            for (JedisPool pool : slots.values()) {
                for (Map.Entry<String, JedisPool> node : nodes.entrySet()) {
                    if (node.getValue().equals(pool)) {
                        nodeSet.add(node.getKey());
                    }
                }
            }
            JedisCollector.getInstance().onClusterSwitch(new ArrayList<String>(nodeSet));
        }
    }
}
