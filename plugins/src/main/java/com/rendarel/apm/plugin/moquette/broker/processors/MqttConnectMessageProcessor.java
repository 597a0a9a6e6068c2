/*
 * Labels a span for an MQTT CONNECT message. It appends "(Mqtt/CONNECT)" to the span's method name
 * and tags the client identifier and user name taken from the message payload.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttMessage;

public class MqttConnectMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage message, SpanEvent spanEvent) {
		// Any other message type returns false and leaves the span unchanged.
		if (!(message instanceof MqttConnectMessage)) {
			return false;
		}
		MqttConnectMessage msg = (MqttConnectMessage) message;
		String operationName = "Mqtt/CONNECT";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");

		spanEvent.addTag("mqtt.payload.clientIdentifier", msg.payload().clientIdentifier());
		spanEvent.addTag("mqtt.payload.userName", msg.payload().userName());
		return true;
	}
}
