package com.rendarel.apm.bootstrap.plugin.mqtt.stats;

import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

/**
 * The messages of one uri and message type: counts and times, with the trace ids of the period's
 * slowest message and of an error.
 */
public class MqttMsgInvocationStats extends DefaultServerNodeStats {
}
