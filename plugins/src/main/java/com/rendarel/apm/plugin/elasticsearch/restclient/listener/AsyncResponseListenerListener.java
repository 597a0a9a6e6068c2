/*
 * Declares the instrumentation for RestClient's nested FailureTrackingResponseListener. Its
 * success callback, both failure callbacks and its constructor taking a ResponseListener are each
 * mapped, by method name and parameter list, to an interceptor class named by string. hasAttribute
 * and getFields request that the listener's responseListener field be exposed. addTag registers
 * the EsRestClient tag with CollectorManager.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncResponseListenerListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// Target classes use the slash-separated internal name. The '$' marks a nested class,
		// unlike the dotted names used for parameter types.
		set.add("org/elasticsearch/client/RestClient$FailureTrackingResponseListener");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		// public void onSuccess(Response response) 
		List<String> params = new ArrayList<String>();
		params.add("org.elasticsearch.client.Response");
		// The interceptor is referenced only by its fully qualified name, so renaming or moving
		// that class needs this string changed too.
		TransformerMethod onSuccess = new TransformerMethod("onSuccess", params, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.AsyncResponseListenerOnSuccessInterceptor");

		List<String> params2 = new ArrayList<String>();
		params2.add("java.lang.Exception");
		// onDefinitiveFailure and trackFailure share the single-Exception parameter list and go to
		// the same failure interceptor.
		TransformerMethod onDefinitiveFailure = new TransformerMethod("onDefinitiveFailure", params2, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.AsyncResponseListenerOnFailureInterceptor");
		TransformerMethod trackFailure = new TransformerMethod("trackFailure", params2, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.AsyncResponseListenerOnFailureInterceptor");

		List<String> params3 = new ArrayList<String>();
		params3.add("org.elasticsearch.client.ResponseListener");
		// Across these listeners, only the constructor entries pass the extra true argument.
		TransformerMethod constructor = new TransformerMethod("constructor", params3, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.AsyncResponseListenerConInterceptor", true);
		
		list.add(onSuccess);
		list.add(onDefinitiveFailure);
		list.add(trackFailure);
		list.add(constructor);
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("EsRestClient");
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public List<String> getFields() {
		// Only the responseListener field is requested.
		return Collections.singletonList("responseListener");
	}
}
