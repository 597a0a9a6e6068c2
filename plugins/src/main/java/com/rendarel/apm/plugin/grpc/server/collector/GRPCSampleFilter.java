/*
 * Decides whether a gRPC server request is sampled by delegating to the detail ServerAggregator.
 * It uses a per-method sample config, or the aggregator-wide config when none applies.
 */
package com.rendarel.apm.plugin.grpc.server.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class GRPCSampleFilter implements SampleFilter {

	@Override
	public boolean sample(String rpcKey, String parameters) {
		ServerAggregator serverAggregator = (ServerAggregator) SeverCollector.INSTANCE.getModelAggregatorMap()
				.get("detail");
		SampleConfig sampleConfig = (SampleConfig) serverAggregator.getUrlSlowRequestThresholds().get(rpcKey);
		// A per-key entry that has no sample type is treated the same as a missing entry.
		if (sampleConfig == null || sampleConfig.getSampleType() == null) {
			sampleConfig = serverAggregator.getSampleConfig();
		}
		return serverAggregator.sample(rpcKey, parameters, sampleConfig);
	}

}
