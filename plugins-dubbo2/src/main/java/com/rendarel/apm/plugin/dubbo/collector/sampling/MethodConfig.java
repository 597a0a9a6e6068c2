package com.rendarel.apm.plugin.dubbo.collector.sampling;

import com.rendarel.apm.bootstrap.sample.SampleConfig;

/**
 * The sampling rule of Dubbo methods, read from the "DefaultSampleConfig" parameter (JSON) and from
 * the values of "specMethods": a SampleConfig with the slow request threshold (ms) of the methods,
 * null for the aggregator's.
 */
public class MethodConfig extends SampleConfig {

    private Integer slowRequestThreshold;

    public Integer getSlowRequestThreshold() {
        return slowRequestThreshold;
    }

    /**
     * Set from the "slowRequestThreshold" value, truncated to int; left null when that value is
     * absent.
     */
    public void setSlowRequestThreshold(Integer slowRequestThreshold) {
        this.slowRequestThreshold = slowRequestThreshold;
    }
}
