/*
 * Holds the fixed names that collectors return from getCollectorName and aggregators return from
 * getName, so each stream of harvested MQTT data is reported under a stable label.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt;

/**
 * agent plugin定义
 *
 */

public final class CollectorNames {

    public static final String MOQUETTE_BROKER = "MoquetteBroker";

    public static final String PAHO = "Paho";
    
    public static final String PAHO_PUBLISHER = "PahoPublisher";

    public static final String PAHO_SUBSCRIBER = "PahoSubscriber";

    /**
     * Aggregator name of the per-invocation timing stats, whose harvested rows are returned under
     * URI_MESSAGE.
     */
    public static final String MESSAGE = "message";
    
    public static final String URI_MESSAGE = "uriMessage"; // paho的message统计，uri(主机:端口)聚合

    public static final String CLIENT_PUBLISH = "clientPublish";

    public static final String CLIENT_RECEIVE = "clientReceive";
    
    public static final String BROKER_TOPIC = "brokerTopic";

}
