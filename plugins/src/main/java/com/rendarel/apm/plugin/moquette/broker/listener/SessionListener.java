/*
 * Names the clientId field of the broker's session class for the framework and adds the
 * "MoquetteBroker" tag, without hooking any of its methods.
 */
package com.rendarel.apm.plugin.moquette.broker.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("io/moquette/broker/Session");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getFields() {
		// singletonList gives an immutable one-element list, so clientId is the only field
		// requested.
		return Collections.singletonList("clientId");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("MoquetteBroker");
	}
}
