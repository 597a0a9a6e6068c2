/*
 * Declares instrumentation for the org/elasticsearch/client/RestClient class across several client
 * signatures. getTransformerMethod gathers three groups into one list. addMethods0 covers the
 * public performRequest and performRequestAsync taking a Request, plus setNodes. addMethods1
 * covers the inner per-node request overloads. addMethods2 covers the older String-based public
 * calls, their inner async call and setHosts. Each entry is matched by method name plus exact
 * parameter list. hasAttribute and getFields expose the blacklist and client fields.
 * SetNodesInterceptor reads slot 1 of the resulting attribute fields as the async HTTP client.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestClientListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("org/elasticsearch/client/RestClient");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// Each helper appends to the same list; none of them clears or replaces entries.
		addMethods0(list);
		addMethods1(list);
		addMethods2(list);

		return list;
	}

	private void addMethods0(List<TransformerMethod> list) {
		List<String> params = new ArrayList<String>();
		params.add("org.elasticsearch.client.Request");
		// The single-Request synchronous call goes to PerformRequestInterceptor.
		TransformerMethod performRequest = new TransformerMethod("performRequest", params,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.PerformRequestInterceptor");

		List<String> params2 = new ArrayList<String>();
		params2.add("org.elasticsearch.client.Request");
		params2.add("org.elasticsearch.client.ResponseListener");
		// The Request-plus-ResponseListener async call goes to PerformRequestAsyncInterceptor.
		// addMethods2 routes the older seven-argument async form to that same interceptor.
		TransformerMethod performRequestAsync = new TransformerMethod("performRequestAsync", params2,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.PerformRequestAsyncInterceptor");

		List<String> params3 = new ArrayList<String>();
		params3.add("java.util.Collection");
		// setNodes(Collection) here and setHosts(HttpHost[]) in addMethods2 both go to
		// SetNodesInterceptor, which checks args[0] for either type.
		TransformerMethod setNodes = new TransformerMethod("setNodes", params3,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.SetNodesInterceptor");

		list.add(performRequest);
		list.add(performRequestAsync);
		list.add(setNodes);
	}

	private void addMethods1(List<TransformerMethod> list) {
		List<String> params3 = new ArrayList<String>();
		// long.class.getName() yields "long", the primitive's name, with no wrapper or descriptor
		// form.
		params3.add(long.class.getName());
		params3.add("org.elasticsearch.client.RestClient$HostTuple");
		params3.add("org.apache.http.client.methods.HttpRequestBase");
		params3.add("java.util.Set");
		params3.add("org.elasticsearch.client.HttpAsyncResponseConsumerFactory");
		params3.add("org.elasticsearch.client.RestClient$FailureTrackingResponseListener");
		// This list is identical to params8 in addMethods2, including its interceptor, so that
		// signature appears twice in the returned list.
		TransformerMethod innerAsyncCallEs63 = new TransformerMethod("performRequestAsync", params3,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RecursiveAsyncRequestInterceptor");

		List<String> params4 = new ArrayList<String>();
		params4.add(long.class.getName());
		// This differs from the previous list by using NodeTuple in place of HostTuple and by
		// adding a WarningsHandler before the consumer factory.
		params4.add("org.elasticsearch.client.RestClient$NodeTuple");
		params4.add("org.apache.http.client.methods.HttpRequestBase");
		params4.add("java.util.Set");
		params4.add("org.elasticsearch.client.WarningsHandler");
		params4.add("org.elasticsearch.client.HttpAsyncResponseConsumerFactory");
		params4.add("org.elasticsearch.client.RestClient$FailureTrackingResponseListener");
		TransformerMethod innerAsyncCallEs64 = new TransformerMethod("performRequestAsync", params4,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RecursiveAsyncRequestInterceptor");

		List<String> params5 = new ArrayList<String>();
		params5.add("org.elasticsearch.client.RestClient$NodeTuple");
		params5.add("org.elasticsearch.client.RestClient$InternalRequest");
		params5.add("org.elasticsearch.client.RestClient$FailureTrackingResponseListener");
		// The three-argument async form takes an InternalRequest. Its sync counterpart below
		// replaces the listener with an Exception and uses RecursiveSyncRequestInterceptor
		// instead.
		TransformerMethod innerAsyncCallEs7 = new TransformerMethod("performRequestAsync", params5,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RecursiveAsyncRequestInterceptor");

		List<String> params6 = new ArrayList<String>();
		params6.add("org.elasticsearch.client.RestClient$NodeTuple");
		params6.add("org.elasticsearch.client.RestClient$InternalRequest");
		params6.add("java.lang.Exception");
		TransformerMethod innerSyncCallEs7 = new TransformerMethod("performRequest", params6,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RecursiveSyncRequestInterceptor");

		list.add(innerAsyncCallEs63);
		list.add(innerAsyncCallEs64);
		list.add(innerAsyncCallEs7);
		list.add(innerSyncCallEs7);
	}

	@SuppressWarnings("deprecation")
	private void addMethods2(List<TransformerMethod> list) {
		List<String> params6 = new ArrayList<String>();
		params6.add("java.lang.String");
		params6.add("java.lang.String");
		params6.add("java.util.Map");
		params6.add("org.apache.http.HttpEntity");
		params6.add("org.elasticsearch.client.HttpAsyncResponseConsumerFactory");
		params6.add("org.elasticsearch.client.ResponseListener");
		// Object arrays are named in JVM form, "[L" plus the class name plus ";", which is what
		// Class.getName returns for them.
		params6.add("[Lorg.apache.http.Header;");
		TransformerMethod performRequestAsyncOld = new TransformerMethod("performRequestAsync", params6,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.PerformRequestAsyncInterceptor");

		List<String> params7 = new ArrayList<String>();
		params7.add("java.lang.String");
		params7.add("java.lang.String");
		params7.add("java.util.Map");
		params7.add("org.apache.http.HttpEntity");
		params7.add("org.elasticsearch.client.HttpAsyncResponseConsumerFactory");
		params7.add("[Lorg.apache.http.Header;");
		// This is the async list above without the ResponseListener, and it is handled by its own
		// PerformRequestOldInterceptor.
		TransformerMethod performRequestOld = new TransformerMethod("performRequest", params7,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.PerformRequestOldInterceptor");

		List<String> params8 = new ArrayList<String>();
		params8.add(long.class.getName());
		params8.add("org.elasticsearch.client.RestClient$HostTuple");
		params8.add("org.apache.http.client.methods.HttpRequestBase");
		params8.add("java.util.Set");
		params8.add("org.elasticsearch.client.HttpAsyncResponseConsumerFactory");
		params8.add("org.elasticsearch.client.RestClient$FailureTrackingResponseListener");
		TransformerMethod innerAsyncCallEsOld = new TransformerMethod("performRequestAsync", params8,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.RecursiveAsyncRequestInterceptor");

		List<String> params9 = new ArrayList<String>();
		params9.add("[Lorg.apache.http.HttpHost;");
		// setHosts takes an HttpHost array and shares SetNodesInterceptor with setNodes.
		TransformerMethod setHosts = new TransformerMethod("setHosts", params9,
				"com.rendarel.apm.plugin.elasticsearch.restclient.interceptor.SetNodesInterceptor");
		list.add(performRequestOld);
		list.add(performRequestAsyncOld);
		list.add(innerAsyncCallEsOld);
		list.add(setHosts);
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
		// The fields are listed as blacklist then client. SetNodesInterceptor casts slot 1 of the
		// RestClient's attribute fields to CloseableHttpAsyncClient, so keep that in mind before
		// reordering.
		List<String> list = new ArrayList<String>(2);
		list.add("blacklist");
		list.add("client");
		return list;
	}
}
