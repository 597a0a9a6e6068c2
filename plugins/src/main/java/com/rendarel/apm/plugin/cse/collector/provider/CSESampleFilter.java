/*
 * Sampling hook for provider requests. It finds the aggregator registered as "detail" on the
 * provider collector and prefers a per-source config. Otherwise it uses that aggregator's global
 * sample config.
 */
package com.rendarel.apm.plugin.cse.collector.provider;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

/**
 * CSE的采样过滤器
 * 
 */
public class CSESampleFilter implements SampleFilter {

    /**
     * 根据source寻找采样规则和统计对象，判断是否需要采样
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean sample(String source, String httpMethod) {
        CSEProviderDetailAggregator cseProviderDetailAggregator =
                (CSEProviderDetailAggregator) CSEProviderCollector.INSTANCE
                        .getModelAggregatorMap().get("detail");

        // The per-URL slow-threshold map is looked up by source, and its value is cast to
        // SampleConfig.
        SampleConfig sampleConfig =
                (SampleConfig) cseProviderDetailAggregator.getUrlSlowRequestThresholds().get(source);

        // 获取统计采样配置，若无则使用全局采样配置
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
            sampleConfig = cseProviderDetailAggregator.getSampleConfig();
        }

        return cseProviderDetailAggregator.sample(source, httpMethod, sampleConfig);

    }

}
