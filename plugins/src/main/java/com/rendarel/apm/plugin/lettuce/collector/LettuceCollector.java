/*
 * Singleton collector named Lettuce that feeds two shared aggregators: a MasterSwitchAggregator
 * for master node changes and a ClientInfoAggregator for the client version, mode and cluster
 * nodes. Interceptors push data in through setJedisVersion, mode and onClusterSwitch. The static
 * block wires both aggregators and registers the instance once, when the class is first
 * initialized.
 */
package com.rendarel.apm.plugin.lettuce.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.MasterSwitchAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

public class LettuceCollector extends Collector {

    // 单例
    private static final LettuceCollector INSTANCE = new LettuceCollector();

    /**
     * 单例入口
     */
    public static LettuceCollector getInstance() {
        return INSTANCE;
    }

    /**
     * These fields must be declared above the static block, because static initializers run in
     * textual order. If they came after it, the block would add null aggregators.
     */
    private static final MasterSwitchAggregator MASTER_SWITCH_AGGREGATOR = new MasterSwitchAggregator();
    private static final ClientInfoAggregator JEDIS_INFO_AGGREGATOR = new ClientInfoAggregator();

    static {
        // 初始化Aggregator处理流程
        INSTANCE.addModelAggregator(MASTER_SWITCH_AGGREGATOR);
        INSTANCE.addModelAggregator(JEDIS_INFO_AGGREGATOR);
        INSTANCE.register();
    }

    public static void setJedisVersion(String version) {
        JEDIS_INFO_AGGREGATOR.setClientVersion(version);
    }

    public LettuceCollector mode(String mode) {
        JEDIS_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(mode));
        return this;
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // means nothing
    }

    /**
     * redis切换主节点时回调
     */
    public void onClusterSwitch(List<String> to) {
        if (to == null || to.isEmpty()) {
            return;
        }
        MASTER_SWITCH_AGGREGATOR.clusterSwitch(to);
        JEDIS_INFO_AGGREGATOR.setClusterNodes(to);
    }

    @Override
    public String getCollectorName() {
        return "Lettuce";
    }
}
