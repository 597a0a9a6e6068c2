/*
 * Hooks the driver Connection's write(ResponseCallback, long, boolean) with
 * ConnectionWriteInterceptor and exposes the connection's "address" field, tagging data as
 * Cassandra.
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

public class ConnectionListener extends NamedListener {
	
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("com/datastax/driver/core/Connection");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
		
		// Parameter types must match the target signature exactly: the nested type takes "$", and
		// primitives such as long.class.getName() give "long".
		List<String> write_param = new ArrayList<String>();
		write_param.add("com.datastax.driver.core.Connection$ResponseCallback");
		write_param.add(long.class.getName());
		write_param.add(boolean.class.getName());
		TransformerMethod write = new TransformerMethod("write",write_param, "com.rendarel.apm.plugin.cassandra3.interceptor.ConnectionWriteInterceptor");
		methods.add(write);
		
		return methods;
	}
	
	@Override
	public List<String> getFields() {
		// The field name must match the driver class's own field.
		return Arrays.asList("address");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Cassandra");
	}
	
}
