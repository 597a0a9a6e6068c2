/*
 * Collects Kafka producer metrics through one singleton, which registers topic, exception and send
 * aggregators when the class loads. The send hooks each forward the topic to the send aggregator
 * in the order onStart, onThrowable on failure, then onFinally. Throwables meant for the general
 * exception stats take the separate onError path.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.KafkaProducerDoSendAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.KafkaProducerTopicAggregator;

import java.util.Map;

public class KafkaProducerCollector extends Collector {

    public static final KafkaProducerCollector INSTANCE = new KafkaProducerCollector();
    private static final KafkaProducerTopicAggregator TOPIC_AGGREGATOR = new KafkaProducerTopicAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    private static final KafkaProducerDoSendAggregator DOSEND_AGGREGATOR = new KafkaProducerDoSendAggregator();

    static {
    	INSTANCE.addModelAggregator(TOPIC_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(DOSEND_AGGREGATOR);
        INSTANCE.register();
    }

    public static KafkaProducerCollector getInstance() {
        return INSTANCE;
    }
    
    /**
     * Called when the producer registry in KafkaHelper evicts a client; only the topic aggregator
     * is cleared.
     */
    public static void clearWhenExceedLimit(String clientId) {
        TOPIC_AGGREGATOR.removeClientIdFromMaps(clientId);
    }
    
    /**
     * Unlike the consumer collector, this forwards every throwable; no per-thread flag limits it
     * to the first one.
     */
    public static void onError(Throwable t) {
        EXCEPTION_AGGREGATOR.onThrowable(t);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.COLLECTOR_KAFKA_PRODUCER;
    }
    
    public static void onStart(String topic) {
        DOSEND_AGGREGATOR.onStart(topic);
    }

    /**
     * Reports the failure to the send aggregator together with its topic, separately from onError,
     * which feeds the exception aggregator.
     */
    public static void onThrowable(String topic, Throwable t) {
        DOSEND_AGGREGATOR.onThrowable(topic, t);
    }

    public static void onFinally(String topic) {
        DOSEND_AGGREGATOR.onFinally(topic);
    }
}
