/*
 * Shared names for the collector and for the message aggregator, used for registration and lookup.
 */
package com.rendarel.apm.plugin.websocket.collector;

public class CollectorNames {
    public static final String COLLECTOR_WS= "Websocket";
    public static final String WS_MESSAGE = "message";
}
