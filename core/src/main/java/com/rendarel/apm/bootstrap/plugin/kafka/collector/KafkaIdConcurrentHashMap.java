/*
 * Maps Kafka client ids to an address string and to a reformatted id. The address map is kept
 * bounded by evicting the client whose addIp call came earliest, in queue order.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KafkaIdConcurrentHashMap {
    private int maxSize = KafkaHelper.MAX_COUNT;
    private ConcurrentHashMap<String, String> ipMap = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> reformatIdMap = new ConcurrentHashMap<String, String>();
    private ConcurrentLinkedQueue<String> clientIdQueue = new ConcurrentLinkedQueue<String>();

    public void addIp(String key, String value) {
        // The check runs before the put, so the map can reach maxSize + 1 entries: with 100, a map
        // of 101 evicts one and inserts one, staying at 101. this.clearWhenExceedLimit dispatches
        // to the KafkaHelper overrides, so eviction also reaches the collectors.
        if (ipMap.size() > maxSize) {
            this.clearWhenExceedLimit();
        }

        ipMap.put(key, value);
        // A key added twice is queued twice, so the queue order follows calls to addIp rather than
        // distinct keys.
        clientIdQueue.add(key);
    }

    public String getIp(String key) {
        return ipMap.get(key);
    }

    public void addReformatIdSeq(String key, String value) {
        reformatIdMap.put(key, value);
    }

    public String getReformatIdSeq(String key) {
        return reformatIdMap.get(key);
    }
    
    /**
     * @return id of removed client
     */
    public String clearWhenExceedLimit() {
        String clientIdToRemove = clientIdQueue.poll();
        ipMap.remove(clientIdToRemove);
        if (reformatIdMap.containsKey(clientIdToRemove))
            reformatIdMap.remove(clientIdToRemove);
        
        return clientIdToRemove;
    }

}
