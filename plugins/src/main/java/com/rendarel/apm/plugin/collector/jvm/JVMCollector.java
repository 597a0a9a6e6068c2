/*
 * Samples JVM thread data through one aggregator on a singleton collector. The static initializer
 * attaches the aggregator and then registers the collector, and parseParameter ignores every
 * parameter.
 */
package com.rendarel.apm.plugin.collector.jvm;

import com.rendarel.apm.bootstrap.collector.api.Collector;

import java.util.Map;

/**
 * The JVM's threads, sampled at each harvest; created by the agent's start.
 */
public class JVMCollector extends Collector {

    public static final JVMCollector INSTANCE = new JVMCollector();

    private static final JVMThreadAggregator JVM_THREAD_AGGREGATOR = new JVMThreadAggregator();

    @Override
    public String getCollectorName() {
        return "JVM";
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    static {
        INSTANCE.addModelAggregator(JVM_THREAD_AGGREGATOR);
        INSTANCE.register();
    }
}
