package com.huawei.gaussdb.jdbc.util;

/**
 * Stands in for the gaussdbjdbc driver's host (com.huawei.gaussdb), which is the maker's and is not used: the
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
