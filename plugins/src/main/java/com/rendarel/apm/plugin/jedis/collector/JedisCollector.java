/*
 * A single Jedis collector that routes instrumentation events to three aggregators: master
 * switches, client info and pool statistics. A static initializer adds the aggregators and
 * registers the instance before getInstance can hand it out. Static and instance methods forward
 * the client version, mode, cluster node list and each newly created pool to the matching
 * aggregator.
 */
package com.rendarel.apm.plugin.jedis.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.MasterSwitchAggregator;
import com.rendarel.apm.plugin.redis.collector.RedisDetailAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class JedisCollector extends Collector {


    /**
     * Static fields initialise in textual order, and the static block runs after all of them, so
     * the aggregators are non-null when they are added.
     */
    private final static JedisCollector INSTANCE = new JedisCollector();

    private static final MasterSwitchAggregator MASTER_SWITCH_AGGREGATOR = new MasterSwitchAggregator();
    private static final ClientInfoAggregator JEDIS_INFO_AGGREGATOR = new ClientInfoAggregator();
    private static final JedisClusterPoolAggregator JEDIS_POOL_AGGREGATOR = new JedisClusterPoolAggregator();

    static {
        // The aggregators are added before register() so that registration already sees all three.
        INSTANCE.addModelAggregator(MASTER_SWITCH_AGGREGATOR);
        INSTANCE.addModelAggregator(JEDIS_INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(JEDIS_POOL_AGGREGATOR);
        INSTANCE.register();
    }

    public static JedisCollector getInstance() {
        return INSTANCE;
    }

    public static void setJedisVersion(String version){
        JEDIS_INFO_AGGREGATOR.setClientVersion(version);
    }

    /**
     * With port distinguishing on, host redis-a and port 6379 give "redis-a:6379", which is both
     * registered and returned. With it off, only "redis-a" is registered and returned.
     */
    public static String registerConnectionResource(String address, int port) {

        String connection = address;

        if (RedisDetailAggregator.isRedisDistinguishPort()) {
            StringBuilder sb = new StringBuilder(22);
            sb.append(address).append(":").append(port);
            connection = sb.toString();
            RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(connection);
        } else {
            RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(address);
        }

        return connection;

    }
    /**
     * Converts the code through RedisModeEnum and returns this so that calls can be chained.
     */
    public JedisCollector mode(String modeCode) {
        JEDIS_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(modeCode));
        return this;
    }

    public void onClusterSwitch(List<String> to) {
        // A null or empty list is ignored, so neither aggregator records a switch that has no
        // nodes.
        if (to == null || to.isEmpty()) {
            return;
        }

        MASTER_SWITCH_AGGREGATOR.clusterSwitch(to);
        JEDIS_INFO_AGGREGATOR.setClusterNodes(to);
    }

    /**
     * Subject to the pool aggregator's 512-id cap, so pools beyond it are silently left untracked.
     */
    public void onJedisPoolCreated(String poolId, GenericObjectPool pool){
        JEDIS_POOL_AGGREGATOR.register(poolId, pool);
    }
    @Override
    public void parseParameter(Map<String, String> parameters) {

    }

    @Override
    public String getCollectorName() {
        return "Jedis";
    }
}
