/*
 * Decides sampling for a request by looking up a per-source sample config on the url aggregator.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class UrlSampleFilter implements SampleFilter{
  @Override
  public boolean sample(String source, String httpMethod) {
    UrlStatsAggregator urlStatsAggregator=(UrlStatsAggregator)UrlStatsCollector.INSTANCE.getModelAggregatorMap().get(UrlAggregatorEnum.url.name());
    SampleConfig sampleConfig=urlStatsAggregator.getUrlSlowRequestThresholds().get(source);
    // A missing entry, or one without a sample type, falls back to the aggregator's default
    // config.
    if(sampleConfig==null||sampleConfig.getSampleType()==null){
      sampleConfig=urlStatsAggregator.getSampleConfig();
    }
    return urlStatsAggregator.sample(source,httpMethod,sampleConfig);
  }
}
