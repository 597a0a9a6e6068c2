/*
 * Common contract for the span-labelling processors: process returns true when it handled the
 * message and false when it did not.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface MqttMessageProcessor {
	boolean process(ChannelHandlerContext ctx, MqttMessage message, SpanEvent spanEvent);
}
