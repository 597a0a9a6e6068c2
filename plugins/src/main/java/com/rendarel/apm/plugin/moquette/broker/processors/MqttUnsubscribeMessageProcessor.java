/*
 * Labels a span for an MQTT UNSUBSCRIBE and tags the client id, the message id when present, and
 * the topics named in the payload.
 */
package com.rendarel.apm.plugin.moquette.broker.processors;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import io.moquette.broker.NettyUtils;
import io.moquette.broker.Utils;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

public class MqttUnsubscribeMessageProcessor implements MqttMessageProcessor {
	@Override
	public boolean process(ChannelHandlerContext ctx, MqttMessage message, SpanEvent spanEvent) {
		// Other message types return false without touching the span.
		if (!(message instanceof MqttUnsubscribeMessage)) {
			return false;
		}
		MqttUnsubscribeMessage msg = (MqttUnsubscribeMessage) message;
		String operationName = "Mqtt/UNSUBSCRIBE";
		spanEvent.setMethod(spanEvent.getMethod() + "(" + operationName + ")");

		spanEvent.addTag("mqtt.clientId", NettyUtils.clientID(ctx.channel()));
		if(msg.variableHeader() instanceof MqttMessageIdVariableHeader) {
			spanEvent.addTag("mqtt.messageId", String.valueOf(Utils.messageId(msg)));
		}
		// The topic list is stored as its toString under the same key the subscribe processor
		// uses, mqtt.topicSubscriptions. For example, the topics "a/b" and "c" show as "[a/b, c]".
		spanEvent.addTag("mqtt.topicSubscriptions", msg.payload().topics().toString());
		return true;
	}
}
