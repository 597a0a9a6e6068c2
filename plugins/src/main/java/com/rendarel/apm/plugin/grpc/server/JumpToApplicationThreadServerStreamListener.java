/*
 * Declares instrumentation for ServerImpl's JumpToApplicationThreadServerStreamListener and hooks
 * two of its methods. halfClosed, with no parameters, goes to
 * ServerStreamListenerHalfClosedInterceptor. setListener, taking an
 * io.grpc.internal.ServerStreamListener, goes to SetListenerInterceptor. hasAttribute answers
 * true, as it does for the HalfClosed and StreamCreated task listeners in this package.
 */
package com.rendarel.apm.plugin.grpc.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JumpToApplicationThreadServerStreamListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("io/grpc/internal/ServerImpl$JumpToApplicationThreadServerStreamListener");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
		TransformerMethod streamCreatedMethod = new TransformerMethod("halfClosed", new ArrayList<String>(),
				"com.rendarel.apm.plugin.grpc.server.interceptor.ServerStreamListenerHalfClosedInterceptor");
		transformerMethods.add(streamCreatedMethod);
		// Parameter types are listed by fully qualified dotted name, which identifies setListener
		// by its argument type.
		List<String> params = new ArrayList<String>();
		params.add("io.grpc.internal.ServerStreamListener");
		TransformerMethod setListenerMethod = new TransformerMethod("setListener", params,
				"com.rendarel.apm.plugin.grpc.server.interceptor.SetListenerInterceptor");
		transformerMethods.add(setListenerMethod);
		return transformerMethods;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

}
