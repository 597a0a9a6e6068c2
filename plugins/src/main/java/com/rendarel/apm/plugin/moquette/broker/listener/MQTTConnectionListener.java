/*
 * Hooks sendIfWritableElseDrop(MqttMessage) on the broker's connection class so that a
 * send-message interceptor receives the messages passed to it. It also names the connection's
 * channel and bindedSession fields for the framework. The "MoquetteBroker" tag is added the same
 * way as in the other broker listeners.
 */
package com.rendarel.apm.plugin.moquette.broker.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MQTTConnectionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("io/moquette/broker/MQTTConnection");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		List<String> params = new ArrayList<String>();
		// Parameter types are dotted, fully qualified names, unlike the slash form in getClasses.
		// There is one entry per parameter, in order.
		params.add("io.netty.handler.codec.mqtt.MqttMessage");
		TransformerMethod sendIfWritableElseDrop = new TransformerMethod("sendIfWritableElseDrop", params,
				"com.rendarel.apm.plugin.moquette.broker.interceptor.SendMessageInterceptor");
		list.add(sendIfWritableElseDrop);

		return list;
	}

	@Override
	public List<String> getFields() {
		return Arrays.asList("channel", "bindedSession");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("MoquetteBroker");
	}
}
