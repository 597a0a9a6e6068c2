/*
 * Returns false for any message it is given and leaves the span untouched, so no operation label
 * or tags are added here.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class MqttPingReqMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage msg, SpanEvent spanEvent) {
		return false;
	}
}
