/*
 * Provides the single Moquette broker collector, INSTANCE. Its static block attaches a per-topic
 * aggregator, an exception aggregator and a version aggregator to it and then registers it. The
 * static on* and setVersion methods let interceptors feed those aggregators without holding
 * references to them.
 */
package com.rendarel.apm.plugin.moquette.broker.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;

import java.util.Map;

public class MoquetteBrokerCollector extends Collector {

    public static final MoquetteBrokerCollector INSTANCE = new MoquetteBrokerCollector();
    public static final MoquetteBrokerTopicAggregator BROKER_TOPIC_AGGREGATOR = new MoquetteBrokerTopicAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    static {
        INSTANCE.addModelAggregator(BROKER_TOPIC_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

        // Runs once at class initialization, after all three aggregators are attached.
        INSTANCE.register();
    }

    public static void onException(Throwable throwable){
        EXCEPTION_AGGREGATOR.onThrowable(throwable);

    }

    public static void onSendPublishMsg(String topic,int bytesCount){
        BROKER_TOPIC_AGGREGATOR.onSendPublishMsg(topic,bytesCount);
    }

    public static void onReceivePublishMsg(String topic,int bytesCount){
        BROKER_TOPIC_AGGREGATOR.onReceivePublishMsg(topic,bytesCount);
    }

    public static void setVersion(String version){
        VERSION_AGGREGATOR.setVersion(version);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {

    }

    /**
     * The read interceptor also uses this name as the trace kind.
     */
    public String getCollectorName()
    {
        return "MoquetteBroker";
    }
}
