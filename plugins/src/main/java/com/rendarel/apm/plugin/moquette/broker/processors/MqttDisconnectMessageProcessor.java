/*
 * Labels a span as an MQTT DISCONNECT and tags the client id read from the Netty channel.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.moquette.broker.NettyUtils;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class MqttDisconnectMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage msg, SpanEvent spanEvent) {
		String operationName = "Mqtt/DISCONNECT";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");
		spanEvent.addTag("mqtt.clientId", NettyUtils.clientID(ctx.channel()));
		return true;
	}
}
