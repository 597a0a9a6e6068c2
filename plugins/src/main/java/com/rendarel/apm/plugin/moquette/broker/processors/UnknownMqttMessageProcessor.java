/*
 * Accepts any message: it appends "(Mqtt/Unknown)" to the span's method name, marks the span as an
 * error and returns true.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class UnknownMqttMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage msg, SpanEvent spanEvent) {
		String operationName = "Mqtt/Unknown";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");
		spanEvent.setSpanError(true);
		return true;
	}
}
