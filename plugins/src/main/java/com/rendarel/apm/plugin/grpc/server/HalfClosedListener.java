/*
 * Declares gRPC server instrumentation for the HalfClosed task class nested in ServerImpl's
 * JumpToApplicationThreadServerStreamListener. Its constructor goes to
 * HalfClosedConstructorInterceptor, and its no-argument runInContext goes to
 * RunInContextInterceptor. Target classes use the slash-separated internal form, while
 * interceptors are named by dotted class name. hasAttribute answers true.
 */
package com.rendarel.apm.plugin.grpc.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HalfClosedListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("io/grpc/internal/ServerImpl$JumpToApplicationThreadServerStreamListener$1HalfClosed");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
		// The constructor entry passes null as its parameter list and adds a true flag, unlike the
		// runInContext entry, which gives an empty list.
		TransformerMethod constructorMethod = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.grpc.server.interceptor.HalfClosedConstructorInterceptor", true);
		transformerMethods.add(constructorMethod);
		TransformerMethod streamCreatedMethod = new TransformerMethod("runInContext", new ArrayList<String>(),
				"com.rendarel.apm.plugin.grpc.server.interceptor.RunInContextInterceptor");
		transformerMethods.add(streamCreatedMethod);
		return transformerMethods;
	}
	
	@Override
	public boolean hasAttribute() {
		return true;
	}

}
