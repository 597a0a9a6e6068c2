/*
 * Decides whether a consumed message identified by source is sampled. It fetches the pushConsume
 * aggregator from the consumer collector's map and delegates to that aggregator's sample method,
 * using a per-source configuration when one applies and the aggregator's default otherwise.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqPushConsumeAggregator;

/**
 * @Description : 重写com.rendarel.apm.bootstrap.trace.SampleFilter接口的sample方法 
 *              com.rendarel.apm.plugin.rabbitmq.consumer. <br>
 */
@SuppressWarnings("unchecked")
public class RabbitMqSampleFilter implements SampleFilter {

    @Override
    public boolean sample(String source, String httpMethod) {
        // The map is keyed by aggregator name, and "pushConsume" is the name that
        // RabbitMqPushConsumeAggregator.getName returns.
        RabbitMqPushConsumeAggregator pushConsumeAggregator = (RabbitMqPushConsumeAggregator) RabbitMqConsumerCollector.INSTANCE
                .getModelAggregatorMap().get("pushConsume");

        // A per-source entry is used only when it carries a sample type. An entry without one
        // falls back to the default config.
        SampleConfig sampleConfig = pushConsumeAggregator.getUrlSlowRequestThresholds().get(source);
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
            sampleConfig = pushConsumeAggregator.getSampleConfig();
        }

        return pushConsumeAggregator.sample(source, httpMethod, sampleConfig);
    }
}
