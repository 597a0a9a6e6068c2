/*
 * String constants: two top-level names, one for the producer side and one for the consumer side,
 * plus keys split into publish, consume and pull groups by client id, topic, queue and broker,
 * with a listener key and a consume service pool key.
 */
package com.rendarel.apm.plugin.rocketmq;

public class CollectorNames {

    public static final String ROCKET_MQ_PRODUCER = "RocketMqProducer";
    public static final String ROCKET_MQ_CONSUMER = "RocketMqConsumer";

    public static final String CLIENT_ID_PUBLISH = "clientIdPublish";
    public static final String TOPIC_PUBLISH = "topicPublish";
    public static final String QUEUE_PUBLISH = "queuePublish";
    public static final String BROKER_PUBLISH = "brokerPublish";
    public static final String TRANSACTION_PUBLISH = "transactionPublish";
    public static final String CLIENT_ID_CONSUME = "clientIdConsume";
    public static final String TOPIC_CONSUME = "topicConsume";
    public static final String QUEUE_CONSUME = "queueConsume";

    /**
     * Same text as RocketMqContext.CONSUME_LISTENER, so either constant gives the same key.
     */
    public static final String CONSUME_LISTENER = "consumeListener";
    public static final String CLIENT_ID_PULL = "clientIdPull";
    public static final String TOPIC_PULL = "topicPull";
    public static final String QUEUE_PULL = "queuePull";
    public static final String BROKER_PULL = "brokerPull";

    public static final String CONSUME_SERVICE_POOL = "consumeServicePool";
}
