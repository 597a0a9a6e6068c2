package com.rendarel.apm.bootstrap.plugin.mqtt;

public final class MqttContext {

    public static final String DOMAIN_ID = "lb_dom";

    /**
     * 用于在publisher与consumer之间传递traceId的中间变量名
     */
    public static final String TRACE_ID = "lb_tra";
    /**
     * 用于在publisher与consumer端传递spanId的中间变量名
     */
    public static final String SPAN_ID = "lb_spa";

    /**
     * 用于在publisher与consumer端传递SourceId的中间变量名
     */
    public static final String SOURCE_EVENT_ID = "lb_sou";
    /**
     * 用于在publisher与consumer端传递GTraceId的中间变量名
     */
    public static final String GTRACE_ID = "lb_gtr";

    /**
     * 用于在publisher与consumer端传递UF(USER_FLAG)的中间变量名
     */
    public static final String USER_FLAG = "lb_uf";

    public static final String STATS = "stats";

    public static final String START_TIME = "startTime";
    public static final String SPAN_EVENT = "spanEvent";

    public static final String SERVER_URI = "Server Uri";
    public static final String MESSAGE_TYPE = "Message Type";
    public static final String CLIENT_ID = "Client Id";
    public static final String MESSAGE_ID = "Message Id";
    public static final String TOPIC = "Topic";
    public static final String QOS = "Qos";
    public static final String ERROR = "error";
    public static final String HOST = "host";
    public static final String TX_NAME = "txName";

    /**
     * The index equals the MQTT control packet type number, so the order of the entries must not
     * change; index 0 is the reserved type.
     */
    private static final String[] MESSAGE_TYPES = new String[]{"reserved", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT"};

    /**
     * Maps a packet type to its name; for example, 3 gives "PUBLISH". Any type outside 0 to 14
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getMessageType(int type) {
        return MESSAGE_TYPES[type];
    }

}
