/*
 * String keys shared across the plugin for span tags, attribute names and message headers. The
 * class holds no logic.
 */
package com.rendarel.apm.plugin.rabbitmq;

public class RabbitMqContext {
    public static final String RABBIT_MQ = "RabbitMq";
    public static final String CONNECTION = "connection";
    public static final String CHANNEL = "channel";
    public static final String CHANNEL_NUM = "channelNum";
    public static final String EXCHANGE = "exchange";
    public static final String QUEUE = "queue";
    public static final String ROUTING_KEY = "routingKey";
    public static final String BYTES_COUNT = "bytesCount";
    public static final String REQUEUE = "requeue";
    public static final String MULTIPLE = "multiple";

    public static final String AUTO_ACK = "autoAck";
    public static final String BASIC_PROPERTIES = "basicProperties";
    public static final String ACKED_MSG_COUNT = "ackedMsgCount";
    public static final String REJECTED_MSG_COUNT = "rejectedMsgCount";
    public static final String REQUEUED_MSG_COUNT = "requeuedMsgCount";
    public static final String CONSUMER = "consumer";
    public static final String CONSUMER_TAG = "consumerTag";
    public static final String ENVELOP = "envelop";
    /**
     * Attribute key under which RabbitMqUtils.getUnackedMsgCountByChannel looks up a channel's set
     * of unacked delivery tags.
     */
    public static final String SET_UNACK_TAGS = "unackedMessageDeliveryTags";
    public static final String SET_MANUAL_ACK_CONSUMERS = "consumersWithManualAck";
    public static final String PUSH_CONSUME_IDENTIFIER = "pushConsumeIdentifier";
    /**
     * Header name that RabbitMqUtils writes into outgoing message properties to carry the trace
     * id, and reads back on the consuming side.
     */
    public static final String RENDAREL_TRACEID = "rendaRelTraceId";
    /**
     * Tag name for the producer's trace id when it is copied from message headers onto a span.
     */
    public static final String PRODUCE_TRACEID = "produce-traceid";

    public static final String IS_STARTED = "isStarted";
}
