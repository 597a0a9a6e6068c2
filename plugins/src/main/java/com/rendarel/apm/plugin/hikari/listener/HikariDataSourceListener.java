/*
 * Names the HikariDataSource class and its getConnection method as instrumentation targets and
 * pairs that method with TimeSpanInterceptor, given by fully qualified class name; addTag
 * registers the "Hikari" tag with CollectorManager.
 */
package com.rendarel.apm.plugin.hikari.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HikariDataSourceListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The target class uses the slash-separated internal JVM form, while interceptor names use
		// dots.
		set.add("com/zaxxer/hikari/HikariDataSource");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		// Left empty and passed unchanged into the TransformerMethod.
		List<String> params = new ArrayList<String>();
		TransformerMethod getConnection = new TransformerMethod("getConnection", params,
				"com.rendarel.apm.plugin.hikari.interceptor.TimeSpanInterceptor");
		list.add(getConnection);
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Hikari");
	}
}
