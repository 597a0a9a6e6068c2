/*
 * Holds fixed size limits for the holders and the counter in this package. Also keeps a
 * process-wide count of manual-ack consumers, read and changed through three static methods.
 */
package com.rendarel.apm.plugin.rabbitmq;

import java.util.concurrent.atomic.AtomicInteger;

public class RabbitMqConfig {
	public static final int HOLDER_CONNECTION_ADDRESS_COUNT_LIMIT = 20; 
	public static final int CACHED_CONNECTION_LIMIT_PER_ADDRESS = 100;
	public static final int HOLDER_CONSUMER_IDENTIFIER_COUNT_LIMIT = 500;
	public static final int CACHED_CHANNEL_LIMIT_PER_CONSUMER_TAG = 100;
	public static final int MAX_CACHED_UNACK_TAGS_PER_CHANNEL = 3000;
	public static final int MAX_CACHED_MANUAL_ACK_CONSUMERS = 20;
	
	
	public static int getManualAckConsumerCount() {
		return MANUAL_ACK_CONSUMER_COUNTER.get();
	}
	
	public static void incrementManualAckConsumerCount() {
		MANUAL_ACK_CONSUMER_COUNTER.incrementAndGet();
	}
	
	public static void decrementManualAckConsumerCount() {
		// Has no floor, so more decrements than increments drive the count below zero.
		MANUAL_ACK_CONSUMER_COUNTER.decrementAndGet();
	}

	public static final AtomicInteger MANUAL_ACK_CONSUMER_COUNTER = new AtomicInteger();
}
