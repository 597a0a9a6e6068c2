/*
 * Asks for EntityUtils.toString in the org.apache.http.util package to be routed through
 * EntityUtilInterceptor. Only the overload whose parameters match the listed types is selected.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityUtilListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<>();
		set.add("org/apache/http/util/EntityUtils");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list=new ArrayList<>();
		// The list gives parameter types as dotted class names, in declaration order. It selects
		// toString(HttpEntity, ContentType) and no other overload.
		List<String> params1 = new ArrayList<>();
		params1.add("org.apache.http.HttpEntity");
		params1.add("org.apache.http.entity.ContentType");
		TransformerMethod toString1=new TransformerMethod("toString", params1, 
				"com.rendarel.apm.plugin.httpclient.interceptor.EntityUtilInterceptor");
		list.add(toString1);		
		return list;
	}

}
