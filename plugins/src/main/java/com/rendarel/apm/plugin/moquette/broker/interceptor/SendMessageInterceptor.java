/*
 * Counts outbound PUBLISH traffic per topic. Before the intercepted send, it checks that the
 * owning channel is writable and passes the topic and payload capacity to the collector. Errors in
 * the send go to the trace collector and the exception aggregator; nothing happens on completion.
 */
package com.rendarel.apm.plugin.moquette.broker.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.moquette.broker.collector.MoquetteBrokerCollector;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class SendMessageInterceptor implements Interceptor {
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			// The intercepted object must expose its fields through AttributeAccess, with the
			// Channel at index 0.
			if (MoquetteBrokerCollector.INSTANCE.isEnable() && object instanceof AttributeAccess) {
				Channel channel = (Channel) ((AttributeAccess) object).getLopsFileds()[0];
				// Sends on a non-writable channel are not counted.
				if(channel.isWritable()){
					// args[0] must be an MqttMessage; only PUBLISH messages are counted.
					MqttMessage msg = (MqttMessage) args[0];
					MqttMessageType msgType = msg.fixedHeader().messageType();
					if(msgType.equals(MqttMessageType.PUBLISH)){
						MqttPublishMessage publishMessage = ((MqttPublishMessage)msg);
						String topic = publishMessage.variableHeader().topicName();
						MoquetteBrokerCollector.onSendPublishMsg(topic,publishMessage.payload().capacity());
					}

				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		try {
			if (MoquetteBrokerCollector.INSTANCE.isEnable()) {
					// Called whether or not a span is current on this thread.
					TraceCollector.onError(e);
					MoquetteBrokerCollector.onException(e);
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
	}

}
