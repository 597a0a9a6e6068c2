/*
 * A single shared collector that holds the Redisson client details (version, deployment mode, node
 * addresses) in one ClientInfoAggregator. The constructor interceptor fills these in through the
 * static and instance setters.
 */
package com.rendarel.apm.plugin.redisson.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

public class RedissonCollector extends Collector {

    /**
     * INSTANCE is declared before the aggregator, but both are assigned before the static block
     * runs, so the aggregator is non-null when it is added.
     */
    private static final RedissonCollector INSTANCE = new RedissonCollector();

    private static final ClientInfoAggregator REDISSON_INFO_AGGREGATOR = new ClientInfoAggregator();

    static {
        // The aggregator is attached before register, so the collector is complete once
        // registered.
        INSTANCE.addModelAggregator(REDISSON_INFO_AGGREGATOR);
        INSTANCE.register();
    }

    public static RedissonCollector getInstance() {
        return INSTANCE;
    }

    public static void setRedissonVersion(String version){
        REDISSON_INFO_AGGREGATOR.setClientVersion(version);
    }

    /**
     * Returns this so a caller can chain calls. An unknown or null mode code is stored as
     * STANDALONE by getEnvByCode.
     */
    public RedissonCollector mode(String mode){
        REDISSON_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(mode));
        return this;
    }

    public void setClusterNodes(List<String> clusterNodes){
        REDISSON_INFO_AGGREGATOR.setClusterNodes(clusterNodes);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {

    }

    @Override
    public String getCollectorName() {

        return "Redisson";
    }

}
