/*
 * Collects Kafka consumer metrics through one singleton. When the class loads, the singleton
 * registers five aggregators: topic, fetch, partition, consumer method and exceptions.
 * Instrumented code calls onStart, then onError if the call fails, then onFinally, all on the same
 * thread. onStart keeps the method aggregator's per-call map in a thread-local, so the later calls
 * can find the stats and the start time without being passed them. When KafkaHelper evicts a
 * consumer client, it reaches this class through clearWhenExceedLimit.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.kafka.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.ConsumerMethodAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.KafkaConsumerFetchAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.KafkaConsumerPartitionAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.KafkaConsumerTopicAggregator;

import java.util.Map;

public class KafkaConsumerCollector extends Collector {
	public static final KafkaConsumerCollector INSTANCE = new KafkaConsumerCollector();
	private static final KafkaConsumerTopicAggregator TOPIC_AGGREGATOR = new KafkaConsumerTopicAggregator();
	private static final KafkaConsumerFetchAggregator FETCH_AGGREGATOR = new KafkaConsumerFetchAggregator();
	private static final KafkaConsumerPartitionAggregator PARTITION_AGGREGATOR = new KafkaConsumerPartitionAggregator();
	private static final ConsumerMethodAggregator CONSUMER_AGGREGATOR = new ConsumerMethodAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
	
    /**
     * Holds the map onStart returned for the current call; it is null when no call is open or when
     * the aggregator had no stats for the method.
     */
    static ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>();
    /**
     * These keys must equal the literals ConsumerMethodAggregator.onStart writes, or onError and
     * onFinally would find nothing in the map.
     */
    public static final String STARTTIME_KEY = "startTime";
    public static final String STATSBASE_KEY = "statsBase";

	static {
		INSTANCE.addModelAggregator(TOPIC_AGGREGATOR);
		INSTANCE.addModelAggregator(FETCH_AGGREGATOR);
		INSTANCE.addModelAggregator(PARTITION_AGGREGATOR);
		INSTANCE.addModelAggregator(CONSUMER_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.register();
	}

	public static KafkaConsumerCollector getInstance() {
		return INSTANCE;
	}

	@Override
	public void parseParameter(Map<String, String> parameters) {
	}

	@Override
	public String getCollectorName() {
		return CollectorNames.COLLECTOR_KAFKA_CONSUMER;
	}

	/**
	 * The map may be null and is stored even then, which replaces any value an earlier call left
	 * on this thread.
	 */
	public static Map<String, Object> onStart(String method) {
	    
	    Map<String, Object> map = CONSUMER_AGGREGATOR.onStart(method);
	    context.set(map);
    	  
        return map;
	}
	
    public static void onError() {
        Map<String, Object> map = context.get();
        if (map != null) {
            Object stats = map.get(STATSBASE_KEY);
            if (stats != null && stats instanceof UrlStats) {
            	CONSUMER_AGGREGATOR.onError((UrlStats)stats);
            }
        }
    }
    
    static ThreadLocal<Boolean> errorContext  = new ThreadLocal<Boolean>();
    
    /**
     * Once the flag is set, later throwables on this thread return early, so only the first
     * reaches the exception aggregator until clearErrorContext removes the flag.
     */
    public static void onError(Throwable t) {
    	Boolean flag = errorContext.get();
    	if (flag != null) {
    		return;
    	}
    	
    	EXCEPTION_AGGREGATOR.onThrowable(t);
    	
    	errorContext.set(true);
    }
    
    public static void clearErrorContext() {
    	errorContext.remove();
    }
	
    /**
     * Passes the stored start time to the method aggregator to record the elapsed time, then
     * empties the thread-local so a later onError without onStart does nothing.
     */
    public static void onFinally() {
        Map<String, Object> map = context.get();
        
        if (map != null) {
            Object stats = map.get(STATSBASE_KEY);
            Long startTime = (Long)map.get(STARTTIME_KEY);
            if (stats != null && stats instanceof UrlStats) {
            	CONSUMER_AGGREGATOR.onFinally((UrlStats)stats, startTime);
            }
            
            context.set(null);
        }
    }
    
    /**
     * Drops the given client only from the fetch and topic aggregators; the partition, method and
     * exception aggregators are not touched.
     */
    public static void clearWhenExceedLimit(String clientId) {
        FETCH_AGGREGATOR.removeClientIdFromMaps(clientId);
        TOPIC_AGGREGATOR.removeClientIdFromMaps(clientId);
    }
}
