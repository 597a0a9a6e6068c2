/*
 * Labels a span for an MQTT PUBLISH. It tags the client id and user name from the channel, plus
 * the packet id, topic name and QoS read from the message headers.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.moquette.broker.NettyUtils;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class MqttPublishMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage message, SpanEvent spanEvent) {
		// Any other message type returns false and leaves the span unchanged.
		if (!(message instanceof MqttPublishMessage)) {
			return false;
		}
		MqttPublishMessage msg = (MqttPublishMessage) message;
		String operationName = "Mqtt/PUBLISH";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");

		spanEvent.addTag("mqtt.clientId", NettyUtils.clientID(ctx.channel()));
		spanEvent.addTag("mqtt.messageId", String.valueOf(msg.variableHeader().packetId()));
		spanEvent.addTag("mqtt.topic", msg.variableHeader().topicName());
		spanEvent.addTag("mqtt.username", NettyUtils.userName(ctx.channel()));
		// QoS is tagged by its enum constant name; for example, level 1 gives "AT_LEAST_ONCE".
		spanEvent.addTag("mqtt.qos", msg.fixedHeader().qosLevel().name());
		return true;
	}
}
