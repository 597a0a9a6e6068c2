/*
 * Names the properties field of Netty's MQTT publish variable header for the framework and adds
 * the "MoquetteBroker" tag, without hooking any method.
 */
package com.rendarel.apm.plugin.moquette.broker.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MqttPublishVariableHeaderListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("io/netty/handler/codec/mqtt/MqttPublishVariableHeader");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// The empty list means no method of this class is hooked; only the field name below is
		// requested.
		return Collections.emptyList();
	}

	@Override
	public List<String> getFields() {
		return Collections.singletonList("properties");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("MoquetteBroker");
	}
}
