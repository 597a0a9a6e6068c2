/*
 * Labels a span for an MQTT SUBSCRIBE. It tags the client id, the message id when the variable
 * header carries one, and the requested topic subscriptions as text.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.moquette.broker.NettyUtils;
import io.moquette.broker.Utils;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;

public class MqttSubscribeMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage message, SpanEvent spanEvent) {
		// Other message types return false and leave the span unchanged.
		if (!(message instanceof MqttSubscribeMessage)) {
			return false;
		}
		MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
		String operationName = "Mqtt/SUBSCRIBE";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");

		spanEvent.addTag("mqtt.clientId", NettyUtils.clientID(ctx.channel()));
		if(msg.variableHeader() instanceof MqttMessageIdVariableHeader) {
			spanEvent.addTag("mqtt.messageId", String.valueOf(Utils.messageId(msg)));
		}
		// The whole subscription list goes into one tag through its toString, so the tag holds
		// whatever text the list and its elements print.
		spanEvent.addTag("mqtt.topicSubscriptions", msg.payload().topicSubscriptions().toString());
		return true;
	}
}
