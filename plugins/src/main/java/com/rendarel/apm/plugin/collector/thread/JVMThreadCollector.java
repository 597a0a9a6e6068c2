/*
 * Registers one thread collector named "Thread" that carries a single thread-detail aggregator and
 * holds the stack depth that aggregator reads. The static block adds the aggregator to the shared
 * instance and registers it when the class initializes. parseParameter may later change the depth
 * through the "maxThreadDepth" parameter.
 */
package com.rendarel.apm.plugin.collector.thread;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Map;

/**
 * jvm线程监控
 */
public class JVMThreadCollector extends Collector {
    private static final int DEFAULT_THREAD_INFO_DEPTH = 10;

    private static final int THREAD_INFO_DEPTH_UP_LIMIT = 51;

    private static final int THREAD_INFO_DEPTH_LOWER_LIMIT = 1;

    public static final JVMThreadCollector INSTANCE = new JVMThreadCollector();

    private static final JVMThreadDetailAggregator JVM_THREAD_DETAIL_AGGREGATOR = new JVMThreadDetailAggregator();

    private static int maxDepth = DEFAULT_THREAD_INFO_DEPTH;

    public static JVMThreadCollector getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCollectorName() {
        return "Thread";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return;
        }
        Integer newMaxDepth = ParameterParseUtil.getParameterValue(parameters, "maxThreadDepth", Integer.class);
        // Both bounds are exclusive, so only 2 through 50 are accepted. For example, 50 sets the
        // depth, while 1, 51 or a missing value leave the current depth unchanged.
        if (newMaxDepth != null && newMaxDepth > THREAD_INFO_DEPTH_LOWER_LIMIT
                && newMaxDepth < THREAD_INFO_DEPTH_UP_LIMIT) {
            maxDepth = newMaxDepth;
        }

    }

    static {
        // This runs after INSTANCE and the aggregator are initialized, because both are declared
        // above this block.
        INSTANCE.addModelAggregator(JVM_THREAD_DETAIL_AGGREGATOR);
        INSTANCE.register();
    }

    public static int getMaxDepth() {
        return maxDepth;
    }
}
