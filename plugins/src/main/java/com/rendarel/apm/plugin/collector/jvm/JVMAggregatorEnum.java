package com.rendarel.apm.plugin.collector.jvm;

/**
 * The aggregator names of the JVM collector.
 */
public enum JVMAggregatorEnum {
    /**
     * The single aggregator name the JVM collector lists.
     */
    thread
}
