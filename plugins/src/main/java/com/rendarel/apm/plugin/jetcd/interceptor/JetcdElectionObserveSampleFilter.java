/*
 * Decides whether an election observe span is sampled. It uses the "electionObserve" aggregator
 * and prefers that source's own config from the threshold map. It falls back to the aggregator's
 * default config and then lets the aggregator decide.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;
import com.rendarel.apm.plugin.jetcd.collector.JetcdElectionObserveAggregator;

public class JetcdElectionObserveSampleFilter implements SampleFilter {
  @Override
  public boolean sample(String source, String httpMethod) {
    JetcdElectionObserveAggregator jetcdElectionObserveAggregator
        = (JetcdElectionObserveAggregator) JetcdCollector.INSTANCE.getModelAggregatorMap().get("electionObserve");
    SampleConfig sampleConfig = (SampleConfig) jetcdElectionObserveAggregator.getUrlSlowRequestThresholds()
        .get(source);
    // Falls back when there is no entry, or when an entry exists but its sample type is null.
    if (sampleConfig == null || sampleConfig.getSampleType() == null) {
      sampleConfig = jetcdElectionObserveAggregator.getSampleConfig();
    }
    return jetcdElectionObserveAggregator.sample(source, httpMethod, sampleConfig);
  }
}
