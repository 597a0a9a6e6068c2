/*
 * Decides whether a consume span is sampled. It fetches the consume-listener aggregator from the
 * consumer collector, picks the per-span sample config or the aggregator's default config, and
 * hands the decision back to that aggregator.
 */
package com.rendarel.apm.plugin.rocketmq.consumer;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumeListenerAggregator;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

public class RocketMqSampleFilter implements SampleFilter {


    public boolean sample(String span, String txName) {
        // The cast expects the entry under "consumeListener" to be this aggregator type. If the
        // entry is missing, the next line throws a NullPointerException.
        RocketMqConsumeListenerAggregator aggregator = (RocketMqConsumeListenerAggregator) RocketMqConsumerCollector.INSTANCE
                .getModelAggregatorMap().get("consumeListener");

        SampleConfig sampleConfig = aggregator.getUrlSlowRequestThresholds().get(span);

        // fall back to the aggregator's default config when no per-source config is set
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
            sampleConfig = aggregator.getSampleConfig();
        }

        // The aggregator makes the decision using whichever config was chosen above.
        return aggregator.sample(span, txName, sampleConfig);
    }
}
