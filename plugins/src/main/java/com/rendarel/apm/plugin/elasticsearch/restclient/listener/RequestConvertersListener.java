/*
 * Declares instrumentation for the org/elasticsearch/client/RequestConverters class. Seven
 * endpoint overloads, keyed by their exact parameter types, all go to
 * RequestConvertersInterceptor, which records index, type and id in EsUtils thread-locals after
 * each call. The list matches EsRequestListener.addNewRevertMethods signature for signature but
 * targets RequestConverters. hasAttribute and getFields are not overridden, so NamedListener's own
 * versions apply.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestConvertersListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("org/elasticsearch/client/RequestConverters");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		List<String> params = new ArrayList<String>();
		// With three Strings, the interceptor's String branch reads them as index, type and id in
		// that order.
		params.add("java.lang.String");
		params.add("java.lang.String");
		params.add("java.lang.String");
		TransformerMethod endpoint1 = new TransformerMethod("endpoint", params, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint1);
		
		List<String> params2 = new ArrayList<String>();
		// In this four-String form, the interceptor reads only the first three arguments.
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		TransformerMethod endpoint2 = new TransformerMethod("endpoint", params2, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint2);
		
		List<String> params3 = new ArrayList<String>();
		// A lone String[] sets only the index, from the array joined with a comma separator.
		params3.add(String[].class.getName());
		TransformerMethod endpoint3 = new TransformerMethod("endpoint", params3, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint3);
		
		List<String> params4 = new ArrayList<String>();
		// In (String[], String), args[1] is not a String[] and there is no third argument, so the
		// type stays cleared.
		params4.add(String[].class.getName());
		params4.add("java.lang.String");
		TransformerMethod endpoint4 = new TransformerMethod("endpoint", params4, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint4);
		
		List<String> params5 = new ArrayList<String>();
		// In (String[], String[], String), the type comes from the joined args[1] and args[2] is
		// not read.
		params5.add(String[].class.getName());
		params5.add(String[].class.getName());
		params5.add("java.lang.String");
		TransformerMethod endpoint5 = new TransformerMethod("endpoint", params5, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint5);

		List<String> params6 = new ArrayList<String>();
		// In (String[], String, String[]), no type is set because neither type branch matches.
		params6.add(String[].class.getName());
		params6.add("java.lang.String");
		params6.add(String[].class.getName());
		TransformerMethod endpoint6 = new TransformerMethod("endpoint", params6, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint6);

		List<String> params7 = new ArrayList<String>();
		// In (String[], String, String), the type is taken from args[2] and args[1] is not read.
		params7.add(String[].class.getName());
		params7.add("java.lang.String");
		params7.add("java.lang.String");
		TransformerMethod endpoint7 = new TransformerMethod("endpoint", params7, "com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RequestConvertersInterceptor");
		list.add(endpoint7);
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("EsRestClient");
	}

}
