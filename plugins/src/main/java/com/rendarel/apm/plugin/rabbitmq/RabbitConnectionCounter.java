/*
 * Keeps two independent tallies per connection key string, one for connections and one for
 * channels, in static maps of AtomicLong. Increments create a key on first use while fewer than 20
 * keys exist. Decrements never create a key and drop it when it reaches zero, so a later increment
 * starts again from 0. Reads return 0 for any absent key.
 */
package com.rendarel.apm.plugin.rabbitmq;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RabbitConnectionCounter {
	private static final ConcurrentHashMap<String, AtomicLong> CONNECTION_COUNTER = new ConcurrentHashMap<String, AtomicLong>();
	private static final ConcurrentHashMap<String, AtomicLong> CHANNEL_COUNTER = new ConcurrentHashMap<String, AtomicLong>();
	
	public static void incrementConnectionCount(String connection) {
		incrementCount(CONNECTION_COUNTER, connection, 1);
	}
	
	public static void incrementConnectionCount(String connection, int delta) {
		incrementCount(CONNECTION_COUNTER, connection, delta);
	}
	
	public static void incrementChannelCount(String connection) {
		incrementCount(CHANNEL_COUNTER, connection, 1);
	}
	
	public static void incrementChannelCount(String connection, int delta) {
		incrementCount(CHANNEL_COUNTER, connection, delta);
	}
	
	public static void decrementConnectionCount(String connection) {
		decrementCount(CONNECTION_COUNTER, connection, 1);
	}
	
	public static void decrementConnectionCount(String connection, int delta) {
		decrementCount(CONNECTION_COUNTER, connection, delta);
	}
	
	public static void decrementChannelCount(String connection) {
		decrementCount(CHANNEL_COUNTER, connection, 1);
	}
	
	public static void decrementChannelCount(String connection, int delta) {
		decrementCount(CHANNEL_COUNTER, connection, delta);
	}
	
	public static long getConnectionCount(String connection) {
		return getCount(CONNECTION_COUNTER, connection);
	}
	
	public static long getChannelCount(String connection) {
		return getCount(CHANNEL_COUNTER, connection);
	}
	
	private static void incrementCount(ConcurrentHashMap<String, AtomicLong> counterMap ,String connection, int delta) {
		// Past the key limit a new connection is neither stored nor counted, so its increments are
		// lost and getCount reports 0 for it.
		if (!counterMap.containsKey(connection) && counterMap.size() < RabbitMqConfig.HOLDER_CONNECTION_ADDRESS_COUNT_LIMIT) {
			synchronized (counterMap) {
				if (!counterMap.containsKey(connection)) {
					counterMap.put(connection, new AtomicLong(0));
				}
			}
		}
		
		AtomicLong counter = counterMap.get(connection);
		if (counter != null) {
			counter.addAndGet(delta);
		}
	}
	
	private static void decrementCount(ConcurrentHashMap<String, AtomicLong> counterMap, String connection, int delta) {
		AtomicLong counter = counterMap.get(connection);
		if (counter != null) {
			// Removal triggers only on exactly zero: from 3, a decrement by 3 removes the key,
			// while a decrement by 4 leaves it in place at -1.
			long count = counter.addAndGet(-delta);
			if (count == 0) {
				synchronized (counterMap) {
					// Reads under the lock so a counter raised again after reaching zero is kept.
					// A key removed meanwhile is left alone.
					AtomicLong current = counterMap.get(connection);
					if (current != null && current.get() <= 0) {
						counterMap.remove(connection);
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 both for a key never counted and for one removed after reaching zero.
	 */
	private static long getCount(ConcurrentHashMap<String, AtomicLong> counterMap, String connection) {
		AtomicLong counter = counterMap.get(connection);
		if (counter != null) {
			return counter.get();
		} else {
			return 0;
		}
	}
}
