/*
 * Tags a publish span with the message's topic name and QoS level, and records nothing when no
 * span was started.
 */
package com.rendarel.apm.plugin.paho.mqttv3;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;

public final class PahoMqttV3Utils {

    // 添加 Topic 和 Qos 标签
    public static void addTag(SpanEvent tracer, MqttPublish msg) {
        if (tracer != null) {
            tracer.addTag("Topic", msg.getTopicName());
            // The QoS is read from the message the packet carries and stored as text, so QoS 1
            // becomes the tag value "1".
            tracer.addTag("Qos", String.valueOf(msg.getMessage().getQos()));
        }
    }

}
