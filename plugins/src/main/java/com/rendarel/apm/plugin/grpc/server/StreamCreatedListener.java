/*
 * Declares instrumentation for the StreamCreated task class nested in ServerTransportListenerImpl,
 * in the same shape as HalfClosedListener. The constructor goes to
 * StreamCreatedConstructorInterceptor, and runInContext goes to StreamCreatedInterceptor.
 * ServerImplListener covers streamCreated itself on the enclosing class.
 */
package com.rendarel.apm.plugin.grpc.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StreamCreatedListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("io/grpc/internal/ServerImpl$ServerTransportListenerImpl$1StreamCreated");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
		// The constructor entry is marked by null parameters plus the true flag, while
		// runInContext gets an empty list instead.
		TransformerMethod constructorMethod = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.grpc.server.interceptor.StreamCreatedConstructorInterceptor", true);
		transformerMethods.add(constructorMethod);
		TransformerMethod streamCreatedMethod = new TransformerMethod("runInContext", new ArrayList<String>(),
				"com.rendarel.apm.plugin.grpc.server.interceptor.StreamCreatedInterceptor");
		transformerMethods.add(streamCreatedMethod);
		return transformerMethods;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

}
