/*
 * Decides for each request whether a trace is sampled. It uses the URL's own config from the
 * "detail" aggregator when that config has a sample type, and the aggregator's default config
 * otherwise.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class CoapSampleFilter implements SampleFilter {

    @Override
    public boolean sample(String url, String method) {
        // "detail" is the name CoapServerAggregator.getName returns, so the cast matches the
        // aggregator the collector registered.
        CoapServerAggregator coapServerAggregator = (CoapServerAggregator) CoapServerCollector.INSTANCE.getModelAggregatorMap().get(
                "detail");
        SampleConfig sampleConfig = coapServerAggregator.getUrlSlowRequestThresholds().get(url);
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
            sampleConfig = coapServerAggregator.getSampleConfig();
        }
        
        return coapServerAggregator.sample(url, method, sampleConfig);
    }

}
