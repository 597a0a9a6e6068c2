/*
 * Declares a listener that targets the Failsafe AsyncExecution class, asks to transform none of
 * its methods, and reports having an attribute.
 */
package com.rendarel.apm.plugin.jodah.failsafe.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncExecutionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {

		Set<String> classes = new HashSet<String>();

		// The class name uses slash-separated internal JVM form, not dotted.
		classes.add("net/jodah/failsafe/AsyncExecution");

		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// An empty list, so no methods of the target class are listed for transformation.
		return Collections.emptyList();
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}
}
