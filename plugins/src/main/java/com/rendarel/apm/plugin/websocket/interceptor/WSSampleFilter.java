/*
 * Makes the sampling decision for WebSocket traces. It uses the per-URL config for the trace's
 * source when that config has a sample type, falls back to the message aggregator's general config
 * otherwise, and hands the decision to the aggregator.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.websocket.collector.CollectorNames;
import com.rendarel.apm.plugin.websocket.collector.MessageAggregator;
import com.rendarel.apm.plugin.websocket.collector.WebsocketCollector;

public class WSSampleFilter implements SampleFilter {
    public boolean sample(String source, String httpMethod) {
        // Fetched by the name that MessageAggregator.getName returns, under which
        // WebsocketCollector registered it.
        MessageAggregator messageAggregator = (MessageAggregator) WebsocketCollector.INSTANCE.getModelAggregatorMap().get(CollectorNames.WS_MESSAGE);
        SampleConfig sampleConfig = messageAggregator.getUrlSlowRequestThresholds().get(source);
        if (sampleConfig == null || sampleConfig.getSampleType() == null) {
            sampleConfig = messageAggregator.getSampleConfig();
        }

        return messageAggregator.sample(source, httpMethod, sampleConfig);
    }
}
