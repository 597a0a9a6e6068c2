/*
 * Gathers the keys shared by the MQTT instrumentation: link header names, keys of the map that an
 * async start passes to its error and finally calls, attribute labels, and a lookup from MQTT
 * control packet type numbers to their names.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt;

public final class MqttContext {

	// link 常量
	public static final String DOMAIN_ID = "lb_dom";
	public static final String TRACE_ID = "lb_tra";
	public static final String SPAN_ID = "lb_spa";
	public static final String SOURCE_EVENT_ID = "lb_sou";
	public static final String GTRACE_ID = "lb_gtr";
	public static final String USER_FLAG = "lb_uf";
	public static final String POLICY_ID = "lb_pol";
	// async类型插装用来存放spanevent的key
	public static final String STATS = "stats";
	public static final String START_TIME = "startTime";
	public static final String SPAN_EVENT = "spanEvent";
	public static final String SERVER_URI = "Server Uri";
	public static final String MESSAGE_TYPE = "Message Type";
	public static final String CLIENT_ID = "Client Id";
	public static final String MESSAGE_ID = "Message Id";
	public static final String TOPIC = "Topic";
	public static final String QOS = "Qos";
	
	/**
	 * These are also async map keys: onErrorAsync sets ERROR, and onStartAsync sets HOST and
	 * TX_NAME.
	 */
	public static final String ERROR = "error";
	public static final String HOST = "host";
	public static final String TX_NAME = "txName";

	
	/**
	 * The index is the MQTT control packet type code, from 0 (reserved) to 14 (DISCONNECT).
	 */
	private static final String[] MESSAGE_TYPES = { "reserved", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE",
			"UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT" };
	/**
	 * There is no range check, so a type below 0 or above 14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getMessageType(int type) {
		return MESSAGE_TYPES[type];
	}
	
}
