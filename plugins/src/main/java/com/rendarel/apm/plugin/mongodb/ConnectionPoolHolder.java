/*
 * Keeps one driver connection pool per ServerId so that close-reason checks can read pool
 * generation and settings.
 */
package com.rendarel.apm.plugin.mongodb;

import com.mongodb.connection.ServerId;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按ServerId缓存mongo driver中的connectionPool，数量上限由MAX_SIZE控制
 */
public class ConnectionPoolHolder {

    private static final int MAX_SIZE = 100;

    private static final ConcurrentHashMap<ServerId, Object> POOL_MAP = new ConcurrentHashMap<ServerId, Object>();

    public static void addPoolObject(ServerId id, Object connectionPool) {
        // Size is checked before the put, so the map can grow to MAX_SIZE + 1 entries. Once it is
        // past that, new keys and updates to existing keys are both skipped.
        if (POOL_MAP.size() <= MAX_SIZE) {
            POOL_MAP.put(id, connectionPool);
        }
    }

    public static Object getPool(ServerId serverId) {
        return POOL_MAP.get(serverId);
    }

    public static Set<Map.Entry<ServerId, Object>> entrySet() {
        return POOL_MAP.entrySet();
    }
}
