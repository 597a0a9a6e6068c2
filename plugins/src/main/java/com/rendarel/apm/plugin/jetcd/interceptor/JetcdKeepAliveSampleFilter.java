/*
 * Decides sampling for keep-alive spans. It looks up the "keepAlive" aggregator, takes the
 * per-source config when one with a sample type exists, otherwise uses the default config, and
 * delegates the decision to that aggregator.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;
import com.rendarel.apm.plugin.jetcd.collector.JetcdKeepAliveAggregator;

public class JetcdKeepAliveSampleFilter implements SampleFilter {
  @Override
  public boolean sample(String source, String httpMethod) {
    JetcdKeepAliveAggregator jetcdKeepAliveAggregator
        = (JetcdKeepAliveAggregator)JetcdCollector.INSTANCE.getModelAggregatorMap()
        .get("keepAlive");
    SampleConfig sampleConfig = (SampleConfig) jetcdKeepAliveAggregator.getUrlSlowRequestThresholds()
        .get(source);
    // Either a missing entry or an entry without a sample type falls back to the aggregator
    // default.
    if (sampleConfig == null || sampleConfig.getSampleType() == null) {
      sampleConfig = jetcdKeepAliveAggregator.getSampleConfig();
    }
    return jetcdKeepAliveAggregator.sample(source, httpMethod, sampleConfig);
  }
}
