/*
 * Keeps a static registry of AMQConnection objects grouped by their toString text, which
 * RabbitMqUtils looks up to reach each connection's channels. At most 20 distinct keys and 100
 * connections per key are kept, and anything beyond is dropped without notice. A key disappears
 * once its last connection is unregistered.
 */
package com.rendarel.apm.plugin.rabbitmq;

import com.rabbitmq.client.impl.AMQConnection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RabbitConnectionHolder {
	public static final ConcurrentHashMap<String, Set<AMQConnection>> CONNECTION_HOLDER = new ConcurrentHashMap<String, Set<AMQConnection>>();
	
	public static void registerConnection(AMQConnection connection) {
		if (connection == null) {
			return;
		}
		
		// The key depends entirely on toString, so connections with matching text share one set,
		// and lookups elsewhere must use the same text.
		String connectionAsString = connection.toString();
		
		if (!CONNECTION_HOLDER.containsKey(connectionAsString) && CONNECTION_HOLDER.size() < RabbitMqConfig.HOLDER_CONNECTION_ADDRESS_COUNT_LIMIT) {
			synchronized (CONNECTION_HOLDER) {
				if (!CONNECTION_HOLDER.containsKey(connectionAsString)) {
					CONNECTION_HOLDER.put(connectionAsString, Collections.synchronizedSet(new HashSet<AMQConnection>()));
				}
			}
		}
		
		Set<AMQConnection> set = CONNECTION_HOLDER.get(connectionAsString);
		if (set != null && set.size() < RabbitMqConfig.CACHED_CONNECTION_LIMIT_PER_ADDRESS) {
			set.add(connection);
		}
	}
	
	public static void unregisterConnection(AMQConnection connection) {
		if (connection == null) {
			return;
		}
		
		String connectionAsString = connection.toString();
		
		if (CONNECTION_HOLDER.containsKey(connectionAsString)) {
			Set<AMQConnection> set = CONNECTION_HOLDER.get(connectionAsString);
			if (set != null) {
				set.remove(connection);
				if (set.size() == 0) {
					// Rechecks under the lock so a set that another thread refilled in the
					// meantime is not removed.
					synchronized (CONNECTION_HOLDER) {
						set = CONNECTION_HOLDER.get(connectionAsString);
						if (set != null && set.size() == 0) {
							CONNECTION_HOLDER.remove(connectionAsString);
						}
					}
				}
			}
		}
	}
}
