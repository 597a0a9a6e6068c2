/*
 * String names for the Jetcd collector and its aggregators: JETCD is returned by
 * JetcdCollector.getCollectorName, and several of the others by aggregator getName methods.
 */
package com.rendarel.apm.plugin.jetcd;

public class CollectorNames {
    // collector name
    public static final String JETCD = "Jetcd";

    // collector field name
    public static final String WATCHER = "watcher";
    public static final String KEEPALIVE = "keepAlive";
    public static final String ELECTION_OBSERVE = "electionObserve";
    public static final String UNARY_RPC = "unaryRpc";
    public static final String VERSION = "version";
}
