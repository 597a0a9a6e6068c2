/*
 * Declares instrumentation for the org/elasticsearch/client/Request class. Two endpoint overloads
 * taking String arrays go to the Old-prefixed interceptors, and the two-String constructor goes to
 * RequestConstructorInterceptor. addNewRevertMethods appends seven more endpoint overloads, all
 * routed to RequestConvertersInterceptor. The endpoint hooks of RequestConvertersInterceptor fill
 * EsUtils thread-locals from their arguments. The constructor hook passes the new request to
 * EsUtils.saveUrlInfoLocalsToObj.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsRequestListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("org/elasticsearch/client/Request");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		List<String> params = new ArrayList<String>();
		// String[].class.getName() yields the JVM array name "[Ljava.lang.String;", the same form
		// RestClientListener writes out by hand for Header and HttpHost arrays.
		params.add(String[].class.getName());
		TransformerMethod endpoint = new TransformerMethod("endpoint", params, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.OldRequestConvertersInterceptor");
		
		List<String> params2 = new ArrayList<String>();
		params2.add(String[].class.getName());
		params2.add(String[].class.getName());
		params2.add("java.lang.String");
		// The (String[], String[], String) signature also appears in addNewRevertMethods with
		// RequestConvertersInterceptor. This overload is therefore listed twice, once for each
		// interceptor.
		TransformerMethod endpoint2 = new TransformerMethod("endpoint", params2, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.OldRequestConvertersArrInterceptor");
		
		List<String> params3 = new ArrayList<String>();
		params3.add("java.lang.String");
		params3.add("java.lang.String");
		// The constructor takes two Strings. It is mapped under the name "constructor" rather than
		// a method name.
		TransformerMethod constructor = new TransformerMethod("constructor", params3, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConstructorInterceptor", true);

		list.add(endpoint);
		list.add(endpoint2);
		list.add(constructor);
		// The seven entries from addNewRevertMethods come after the three above, so the returned
		// list holds ten entries.
		addNewRevertMethods(list);
		return list;
	}

	/**
	 * Appends the same seven endpoint signatures that RequestConvertersListener registers, here
	 * applied to Request. RequestConvertersInterceptor branches on whether args[0] is a String or
	 * a String[], and does nothing unless the client passes its version check.
	 */
	public void addNewRevertMethods(List<TransformerMethod> list) {
		List<String> params = new ArrayList<String>();
		params.add("java.lang.String");
		params.add("java.lang.String");
		params.add("java.lang.String");
		TransformerMethod endpoint1 = new TransformerMethod("endpoint", params, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint1);
		
		List<String> params2 = new ArrayList<String>();
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		TransformerMethod endpoint2 = new TransformerMethod("endpoint", params2, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint2);
		
		List<String> params3 = new ArrayList<String>();
		params3.add(String[].class.getName());
		TransformerMethod endpoint3 = new TransformerMethod("endpoint", params3, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint3);
		
		List<String> params4 = new ArrayList<String>();
		params4.add(String[].class.getName());
		params4.add("java.lang.String");
		TransformerMethod endpoint4 = new TransformerMethod("endpoint", params4, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint4);
		
		List<String> params5 = new ArrayList<String>();
		params5.add(String[].class.getName());
		params5.add(String[].class.getName());
		params5.add("java.lang.String");
		TransformerMethod endpoint5 = new TransformerMethod("endpoint", params5, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint5);

		List<String> params6 = new ArrayList<String>();
		// With (String[], String, String[]), RequestConvertersInterceptor sets only the index.
		// args[1] is not a String[] and args[2] is not a String.
		params6.add(String[].class.getName());
		params6.add("java.lang.String");
		params6.add(String[].class.getName());
		TransformerMethod endpoint6 = new TransformerMethod("endpoint", params6, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint6);

		List<String> params7 = new ArrayList<String>();
		params7.add(String[].class.getName());
		params7.add("java.lang.String");
		params7.add("java.lang.String");
		TransformerMethod endpoint7 = new TransformerMethod("endpoint", params7, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint7);
	}
	
	/**
	 * Returns true, as every listener here does except RequestConvertersListener, which does not
	 * override it.
	 */
	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("EsRestClient");
	}
}
