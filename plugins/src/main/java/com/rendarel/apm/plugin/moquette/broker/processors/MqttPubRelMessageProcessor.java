/*
 * Labels a span as an MQTT PUBREL and tags the channel's client id and, when present, the message
 * id. No user name tag is added.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.moquette.broker.NettyUtils;
import io.moquette.broker.Utils;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;

public class MqttPubRelMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage msg, SpanEvent spanEvent) {
		String operationName = "Mqtt/PUBREL";
		// Appending keeps the existing method name: "channelRead" becomes
		// "channelRead(Mqtt/PUBREL)".
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");

		spanEvent.addTag("mqtt.clientId", NettyUtils.clientID(ctx.channel()));
		if(msg.variableHeader() instanceof MqttMessageIdVariableHeader) {
			spanEvent.addTag("mqtt.messageId", String.valueOf(Utils.messageId(msg)));
		}
		return true;
	}
}
