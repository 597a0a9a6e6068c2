package com.rendarel.apm.plugin.redisson.collector;

/**
 * The endpoint text of a Redis node, as the Redis rows and spans name hosts.
 */
public final class HostAndPort {

    private HostAndPort() {
    }

    public static String toHostAndPortString(String host, int port) {
        // No brackets for IPv6 hosts. A null host gives "null:6379".
        return host + ":" + port;
    }
}
