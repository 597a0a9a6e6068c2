package com.rendarel.apm.plugin.collector.gc;

/**
 * The aggregator names of the GC collector.
 */
public enum JVMGcAggregatorEnum {
    /**
     * gcDetail is the name that GcDetailAggregator reports.
     */
    gc, gcDetail
}
