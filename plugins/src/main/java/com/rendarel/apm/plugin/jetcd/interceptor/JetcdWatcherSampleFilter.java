/*
 * Decides sampling for watcher spans. It looks up the "watcher" aggregator, uses the
 * source-specific config when it has a sample type, otherwise uses the default config, and lets
 * the aggregator make the call.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;
import com.rendarel.apm.plugin.jetcd.collector.JetcdWatcherAggregator;

public class JetcdWatcherSampleFilter implements SampleFilter {
  @Override
  public boolean sample(String source, String httpMethod) {
    JetcdWatcherAggregator jetcdWatcherAggregator
        = (JetcdWatcherAggregator)JetcdCollector.INSTANCE.getModelAggregatorMap()
        .get("watcher");
    SampleConfig sampleConfig = (SampleConfig) jetcdWatcherAggregator.getUrlSlowRequestThresholds()
        .get(source);
    // Missing entries and entries whose sample type is null both use the default config.
    if (sampleConfig == null || sampleConfig.getSampleType() == null) {
      sampleConfig = jetcdWatcherAggregator.getSampleConfig();
    }
    return jetcdWatcherAggregator.sample(source, httpMethod, sampleConfig);
  }
}
