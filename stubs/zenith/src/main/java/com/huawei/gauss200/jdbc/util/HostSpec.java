package com.huawei.gauss200.jdbc.util;

/**
 * Stands in for the gsjdbc200 driver's host (com.huawei.gauss200), which is the maker's and is not used: the
 * host and port of a connection.
 */
public class HostSpec {

    private final String host;

    private final int port;

    public HostSpec(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
