/*
 * Targets the classic request path of the org.apache.hc.client5 client. Both MinimalHttpClient and
 * InternalHttpClient are listed, with doExecute and execute each mapped to HttpClient5Interceptor.
 * The two entries share one parameter list: host, classic request and context. addTag registers
 * the same two tags as the pool and classic client listeners.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClient5Listener extends NamedListener {

	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
		CollectorManager.addTag("ApacheHttpClient");
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<>();
		set.add("org/apache/hc/client5/http/impl/classic/MinimalHttpClient");
		set.add("org/apache/hc/client5/http/impl/classic/InternalHttpClient");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list=new ArrayList<>();
		// One list object is reused by both TransformerMethod entries below. Adding a type here
		// changes the signature that both of them match.
		List<String> params = new ArrayList<>();
		params.add("org.apache.hc.core5.http.HttpHost");
		params.add("org.apache.hc.core5.http.ClassicHttpRequest");
		params.add("org.apache.hc.core5.http.protocol.HttpContext");
		TransformerMethod doExecute=new TransformerMethod("doExecute", params, 
				"com.rendarel.apm.plugin.httpclient.interceptor.HttpClient5Interceptor");
		list.add(doExecute);

		// execute is listed alongside doExecute with the identical signature. Whichever of the two
		// a listed class declares, it is routed through the same interceptor.
		TransformerMethod execute=new TransformerMethod("execute", params,
				"com.rendarel.apm.plugin.httpclient.interceptor.HttpClient5Interceptor");
		list.add(execute);
		return list;
	}

}
