/*
 * Decides whether a trace is sampled. It uses the detail aggregator's sampling config for this URL
 * key when that config exists and has a sample type. Otherwise it falls back to the aggregator's
 * global sample config.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class FunctionGraphSampleFilter implements SampleFilter{

	@Override
	public boolean sample(String urlKey, String traceId) {
		ServerAggregator serverAggregator = (ServerAggregator)FunctiongraphCollector.INSTANCE.getModelAggregatorMap().get(CollectorNames.SERVER_DETAIL);
        SampleConfig sampleConfig = (SampleConfig)serverAggregator.getUrlSlowRequestThresholds().get(urlKey);
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
        	sampleConfig = serverAggregator.getSampleConfig();
        }
        return serverAggregator.sample(urlKey, traceId,sampleConfig);
	}

}
