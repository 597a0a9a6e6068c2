/*
 * Hooks two SessionManager methods: executeAsync(Statement) goes to ExecuteAsyncInterceptor and
 * init goes to SessionManagerConInterceptor. Its "cluster" and "pools" fields are exposed, and
 * attributes are enabled on the session object.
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

public class SessionManagerListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("com/datastax/driver/core/SessionManager");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
		
		TransformerMethod execute = new TransformerMethod("executeAsync", Arrays.asList("com.datastax.driver.core.Statement"), "com.rendarel.apm.plugin.cassandra3.interceptor.ExecuteAsyncInterceptor");
		methods.add(execute);
		
		// Unlike the other entries, this one passes null parameter types and a trailing true.
		TransformerMethod con = new TransformerMethod("init", null, "com.rendarel.apm.plugin.cassandra3.interceptor.SessionManagerConInterceptor",true);
		methods.add(con);
		return methods;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public List<String> getFields() {
		// Order matters: SessionManagerConInterceptor reads index 0 as the Cluster.
		return Arrays.asList("cluster", "pools");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Cassandra");
	}

}
