/*
 * Registers the HttpClient 5 classic clients for transformation, binding the doExecute method of
 * the two listed classes to HttpClient5Interceptor and adding two collector tags.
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
	/**
	* 获取 需要转换的classes列表
	*
	*/
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// Class names use the JVM internal form with slashes, while the parameter types below use
		// dotted names.
		set.add("org/apache/hc/client5/http/impl/classic/MinimalHttpClient");
		set.add("org/apache/hc/client5/http/impl/classic/InternalHttpClient");
		return set;
	}
	/**
	* 返回数据结构转换方法信息
	*/
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
		// Parameters are listed in signature order; HttpClient5Interceptor reads args[0] as the
		// HttpHost and args[1] as the ClassicHttpRequest, matching this order.
		params.add("org.apache.hc.core5.http.HttpHost");
		params.add("org.apache.hc.core5.http.ClassicHttpRequest");
		params.add("org.apache.hc.core5.http.protocol.HttpContext");
		// The interceptor is named by its fully qualified class string and is matched only to
		// doExecute with exactly these three parameter types.
		TransformerMethod doExecute = new TransformerMethod("doExecute", params, "com.rendarel.apm.plugin.httpclient.interceptor.HttpClient5Interceptor");
		list.add(doExecute);
		return list;
	}
	/**
	* 添加监听插件tag
	*/
	public void addTag(){
		CollectorManager.addTag("HttpClient");
		CollectorManager.addTag("ApacheHttpClient");
	}
}
