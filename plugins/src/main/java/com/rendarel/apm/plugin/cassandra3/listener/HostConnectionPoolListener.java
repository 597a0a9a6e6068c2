/*
 * Hooks HostConnectionPool.borrowConnection(long, TimeUnit, int) with BorrowConnectionInterceptor
 * and exposes the pool's "host" field, tagging data as Cassandra.
 */
package com.rendarel.apm.plugin.cassandra3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HostConnectionPoolListener extends NamedListener {
	
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("com/datastax/driver/core/HostConnectionPool");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
		
		// Order and exact type names must match the driver method, so it matches only this
		// overload.
		List<String> borrowConnection_param = new ArrayList<String>();
		borrowConnection_param.add(long.class.getName());
		borrowConnection_param.add("java.util.concurrent.TimeUnit");
		borrowConnection_param.add(int.class.getName());
		TransformerMethod borrowConnection = new TransformerMethod("borrowConnection",borrowConnection_param, "com.rendarel.apm.plugin.cassandra3.interceptor.BorrowConnectionInterceptor");
		methods.add(borrowConnection);
		
		return methods;
	}
	
	@Override
	public List<String> getFields() {
		// The field name must match the driver class's own field.
		return Arrays.asList("host");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Cassandra");
	}
	
}
