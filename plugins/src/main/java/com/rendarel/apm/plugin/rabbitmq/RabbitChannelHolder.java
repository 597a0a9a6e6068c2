/*
 * Keeps a static registry from an identifier string to the ChannelN objects registered under it,
 * which RabbitMqUtils walks to sum unacked tags per identifier. Registration is capped by
 * RabbitMqConfig limits and silently drops the channel once full, and unregistering drops a key as
 * soon as its set empties.
 */
package com.rendarel.apm.plugin.rabbitmq;

import com.rabbitmq.client.impl.ChannelN;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RabbitChannelHolder {
	public static final ConcurrentHashMap<String, Set<ChannelN>> CHANNEL_HOLDER = new ConcurrentHashMap<String, Set<ChannelN>>();
	
	public static void registerChannel(String identifier, ChannelN channel) {
		if (channel == null) {
			return;
		}
		
		// Check, lock, recheck stops two threads from each putting a fresh set for one key and
		// losing a channel. The size test keeps new identifiers out once 500 exist.
		if (!CHANNEL_HOLDER.containsKey(identifier) && CHANNEL_HOLDER.size() < RabbitMqConfig.HOLDER_CONSUMER_IDENTIFIER_COUNT_LIMIT) {
			synchronized (CHANNEL_HOLDER) {
				if (!CHANNEL_HOLDER.containsKey(identifier)) {
					CHANNEL_HOLDER.put(identifier, Collections.synchronizedSet(new HashSet<ChannelN>()));
				}
			}
		}
		
		Set<ChannelN> set = CHANNEL_HOLDER.get(identifier);
		if (set != null && set.size() < RabbitMqConfig.CACHED_CHANNEL_LIMIT_PER_CONSUMER_TAG) {
			set.add(channel);
		}
	}
	
	public static void unregisterChannel(String identifier, ChannelN channel) {
		if (channel == null) {
			return;
		}
		
		if (CHANNEL_HOLDER.containsKey(identifier)) {
			Set<ChannelN> set = CHANNEL_HOLDER.get(identifier);
			if (set != null) {
				set.remove(channel);
				if (set.size() == 0) {
					synchronized (CHANNEL_HOLDER) {
						set = CHANNEL_HOLDER.get(identifier);
						if (set != null && set.size() == 0) {
							CHANNEL_HOLDER.remove(identifier);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tries every key, so a channel registered under several identifiers leaves all of them, and
	 * any key emptied on the way is dropped.
	 */
	public static void unregisterChannel(ChannelN channel) {
		for (String id: CHANNEL_HOLDER.keySet()) {
			unregisterChannel(id, channel);
		}
	}
}
