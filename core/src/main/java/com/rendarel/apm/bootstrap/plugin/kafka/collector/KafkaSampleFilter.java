/*
 * Decides whether a consumer call is sampled, using the sample setting the consumer method
 * aggregator holds for the source. It falls back to that aggregator's default when no setting
 * exists or the setting has no sample type.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector;

import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.ConsumerMethodAggregator;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class KafkaSampleFilter implements SampleFilter{
    @Override
    public boolean sample(String source, String httpMethod) {
        // "consumer" is the value ConsumerMethodAggregator.getName returns.
        ConsumerMethodAggregator consumerMethodAggregator =(ConsumerMethodAggregator) KafkaConsumerCollector.INSTANCE.getModelAggregatorMap().get("consumer");

        SampleConfig sampleConfig = (SampleConfig)consumerMethodAggregator.getUrlSlowRequestThresholds().get(source);
        if (sampleConfig == null || sampleConfig.getSampleType() == null){
        	 sampleConfig = consumerMethodAggregator.getSampleConfig();
        }
        return consumerMethodAggregator.sample(source, httpMethod, sampleConfig);
    }
}
