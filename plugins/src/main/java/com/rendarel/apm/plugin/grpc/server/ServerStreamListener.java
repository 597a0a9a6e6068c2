/*
 * Declares instrumentation for io.grpc.internal.AbstractServerStream, routing its close(Status,
 * Metadata) method to CloseInterceptor, and answers true from hasAttribute.
 */
package com.rendarel.apm.plugin.grpc.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerStreamListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("io/grpc/internal/AbstractServerStream");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
		// Status comes before Metadata, matching close's argument order, so the list identifies
		// that exact signature.
		List<String> params = new ArrayList<String>();
		params.add("io.grpc.Status");
		params.add("io.grpc.Metadata");
		TransformerMethod closeMethod = new TransformerMethod("close", params,
				"com.rendarel.apm.plugin.grpc.server.interceptor.CloseInterceptor");
		transformerMethods.add(closeMethod);
		return transformerMethods;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}
}
