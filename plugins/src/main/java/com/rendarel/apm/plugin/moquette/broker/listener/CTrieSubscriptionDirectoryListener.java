/*
 * Registers a constructor hook on two subscription-directory classes of the broker, routes it to a
 * subscription-directory interceptor, and adds the "MoquetteBroker" tag. The framework gets the
 * classes to change from getClasses, the hooks from getTransformerMethod, and the tag from addTag.
 */
package com.rendarel.apm.plugin.moquette.broker.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CTrieSubscriptionDirectoryListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		// Class names here use the JVM internal slash form, not dotted names.
		Set<String> set = new HashSet<String>();
		set.add("io/moquette/broker/subscriptions/CTrieSubscriptionDirectory");
		set.add("io/moquette/spi/impl/subscriptions/SubscriptionsDirectory");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> res = new ArrayList<TransformerMethod>();
		TransformerMethod constructor = new TransformerMethod("constructor", Collections.<String> emptyList(),
				"com.rendarel.apm.plugin.moquette.broker.interceptor.SubscriptionDirectoryInterceptor", true);
		res.add(constructor);
		return res;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("MoquetteBroker");
	}
}
