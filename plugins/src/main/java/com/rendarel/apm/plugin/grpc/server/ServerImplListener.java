/*
 * Declares instrumentation for ServerImpl's ServerTransportListenerImpl, routing streamCreated to
 * ServerImplInterceptor. Through addTag, it also registers the GRPCServer tag with
 * CollectorManager. Of the listeners in this package, it is the only one that overrides addTag
 * rather than hasAttribute.
 */
package com.rendarel.apm.plugin.grpc.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerImplListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("io/grpc/internal/ServerImpl$ServerTransportListenerImpl");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
		// The three types are listed in streamCreated's parameter order: stream, method name and
		// headers.
		List<String> params = new ArrayList<String>();
		params.add("io.grpc.internal.ServerStream");
		params.add("java.lang.String");
		params.add("io.grpc.Metadata");
		TransformerMethod streamCreatedMethod = new TransformerMethod("streamCreated", params,
				"com.rendarel.apm.plugin.grpc.server.interceptor.ServerImplInterceptor");
		transformerMethods.add(streamCreatedMethod);
		return transformerMethods;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("GRPCServer");
	}
}
