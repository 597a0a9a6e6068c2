/*
 * Keeps two shared client-id registries, one for producers and one for consumers, each capped by
 * MAX_COUNT. When a registry evicts its oldest client, the override also removes that client from
 * the matching collector's aggregators, so stats and registry shrink together.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector;

/**
 * Helper class to be shared by all kafka producer and consumer instrumentation
 *
 */
public class KafkaHelper {

    public static final KafkaIdConcurrentHashMap PRODUCERINFO = new KafkaIdConcurrentHashMap() {
        @Override
        public String clearWhenExceedLimit() {
            String clientToRemove = super.clearWhenExceedLimit();
            KafkaProducerCollector.clearWhenExceedLimit(clientToRemove);
            
            return clientToRemove;
        }
    };
    public static final KafkaIdConcurrentHashMap CONSUMERINFO = new KafkaIdConcurrentHashMap() {
        @Override
        public String clearWhenExceedLimit() {
            String clientToRemove = super.clearWhenExceedLimit();
            KafkaConsumerCollector.clearWhenExceedLimit(clientToRemove);
            
            return clientToRemove;
        }
    };
    
    /**
     * Used by KafkaIdConcurrentHashMap as the size cap of its address map.
     */
    public static final int MAX_COUNT = 100;
    public static final String REFORMATTED_SEQ_ID = "{sequenceId}";
}
