/*
 * Decides trace sampling by fetching the "brokerTopic" aggregator from the collector and
 * delegating to its per-harvest counter check.
 */
package com.rendarel.apm.plugin.moquette.broker.collector;

import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class MoquetteBrokerSampleFilter implements SampleFilter {
    @Override
    public boolean sample(String url, String methodType) {

        // The cast assumes the entry under this key is the topic aggregator, whose getName returns
        // "brokerTopic".
        MoquetteBrokerTopicAggregator aggregator = (MoquetteBrokerTopicAggregator)MoquetteBrokerCollector
                .INSTANCE.getModelAggregatorMap().get("brokerTopic");
        return aggregator.sample();
    }
}
