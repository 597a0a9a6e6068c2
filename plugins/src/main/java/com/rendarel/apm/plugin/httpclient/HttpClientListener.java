/*
 * Targets AbstractHttpClient and InternalHttpClient in the org.apache.http client package. Both
 * execute and doExecute are routed through HttpClientInterceptor. Both entries use the parameter
 * list host, request and context. addTag registers the HttpClient and ApacheHttpClient tags with
 * CollectorManager.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClientListener extends NamedListener {

	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
		CollectorManager.addTag("ApacheHttpClient");
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<>();
		set.add("org/apache/http/impl/client/AbstractHttpClient");
		set.add("org/apache/http/impl/client/InternalHttpClient");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list=new ArrayList<>();
		// This list is shared by the execute and doExecute entries. Only methods taking exactly
		// these three types, in this order, are selected.
		List<String> params = new ArrayList<>();
		params.add("org.apache.http.HttpHost");
		params.add("org.apache.http.HttpRequest");
		params.add("org.apache.http.protocol.HttpContext");
		TransformerMethod execute=new TransformerMethod("execute", params, 
				"com.rendarel.apm.plugin.httpclient.interceptor.HttpClientInterceptor");
		list.add(execute);

		// doExecute is mapped to the same interceptor as execute. Whichever of the two a listed
		// class declares, it is routed through HttpClientInterceptor.
		TransformerMethod doExecute=new TransformerMethod("doExecute", params, 
				"com.rendarel.apm.plugin.httpclient.interceptor.HttpClientInterceptor");
		list.add(doExecute);
		return list;
	}

}
