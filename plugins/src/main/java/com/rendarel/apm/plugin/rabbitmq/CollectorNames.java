/*
 * String constants in two groups: three names ending in Producer, Consumer and Common, then seven
 * lower-camel names covering publish and consume at exchange, channel and connection level, a
 * connection count and push consume. The class holds no state or logic.
 */
package com.rendarel.apm.plugin.rabbitmq;

/**
 * Collector name
 *
 */
public class CollectorNames {

    public static final String RABBIT_MQ_PRODUCER = "RabbitMqProducer";

    public static final String RABBIT_MQ_CONSUMER = "RabbitMqConsumer";

    public static final String RABBIT_MQ_COMMON = "RabbitMqCommon";



    public static final String EXCHANGE_PUBLISH = "exchangePublish";

    public static final String CHANNEL_PUBLISH = "channelPublish";

    public static final String CONNECTION_PUBLISH = "connectionPublish";

    public static final String CHANNEL_CONSUME = "channelConsume";

    public static final String CONNECTION_CONSUME = "connectionConsume";

    public static final String CONNECTION_COUNT = "connectionCount"; 

    public static final String PUSH_CONSUME = "pushConsume";

}
