/*
 * Constant names for the two Kafka collectors and for the keys of their aggregators; the consumer
 * and producer topic keys share the value "topic".
 */
package com.rendarel.apm.bootstrap.plugin.kafka;

public class CollectorNames {
    public static final String COLLECTOR_KAFKA_CONSUMER     = "KafkaConsumer";
    public static final String COLLECTOR_KAFKA_PRODUCER     = "KafkaProducer";
    
    public static final String KAFKA_PRODUCER_TOPIC = "topic";
    public static final String KAFKA_PRODUCER_METHOD = "doSendMethod";
    
    public static final String KAFKA_CONSUMER_TOPIC = "topic";
    public static final String KAFKA_CONSUMER_FETCH = "fetch";
    public static final String KAFKA_CONSUMER_PARTITION = "partition";
    /**
     * KafkaSampleFilter looks up the consumer method aggregator by this same literal.
     */
    public static final String KAFKA_CONSUMER_METHOD = "consumer";
}
