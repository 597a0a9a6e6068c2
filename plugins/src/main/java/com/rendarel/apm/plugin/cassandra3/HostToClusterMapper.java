/*
 * Static, concurrent lookup from a host string to a cluster identifier; saving a host again
 * overwrites its earlier cluster, and lookups of unsaved hosts fall back to "unknown".
 */
package com.rendarel.apm.plugin.cassandra3;

import java.util.concurrent.ConcurrentHashMap;

/**
 * host -> cluster mapper
 */
public class HostToClusterMapper {

    private static final ConcurrentHashMap<String, String> hostToClusterHostsMap = new ConcurrentHashMap<>();

    public static void save(String host, String clusterIdentifier) {
        hostToClusterHostsMap.put(host, clusterIdentifier);
    }

    public static void save(String[] hosts, String clusterIdentifier) {
        // ConcurrentHashMap rejects null, so a null host or identifier throws.
        for (String host : hosts) {
            hostToClusterHostsMap.put(host, clusterIdentifier);
        }
    }

    public static String get(String host) {
        String res = hostToClusterHostsMap.get(host);
        if (res == null) {
            res = "unknown";
        }
        return res;
    }

}
