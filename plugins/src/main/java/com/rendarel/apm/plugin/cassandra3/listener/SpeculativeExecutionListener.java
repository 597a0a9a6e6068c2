/*
 * Hooks the three outcome callbacks of the driver's RequestHandler$SpeculativeExecution inner
 * class: a response, an exception and a timeout. Each callback has its own interceptor. All three
 * take a Connection, plus a latency long and a retry-count int, so together they see each finished
 * execution attempt. Attributes are enabled on the execution object, and data is tagged as
 * Cassandra.
 */
package com.rendarel.apm.plugin.cassandra3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpeculativeExecutionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		// The "$" form names the nested class as the JVM sees it.
		classes.add("com/datastax/driver/core/RequestHandler$SpeculativeExecution");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
		
		// onSet(Connection connection, Message.Response response, long latency, int retryCount) {
		List<String> onSet_param = new ArrayList<String>();
		onSet_param.add("com.datastax.driver.core.Connection");
		// Message$Response is a nested type, so it also uses "$".
		onSet_param.add("com.datastax.driver.core.Message$Response");
		onSet_param.add(long.class.getName());
		onSet_param.add(int.class.getName());
		TransformerMethod onSet = new TransformerMethod("onSet", onSet_param, "com.rendarel.apm.plugin.cassandra3.interceptor.ExecutionOnSetInterceptor");
		methods.add(onSet);
		
		// onException(Connection connection, Exception exception, long latency, int retryCount)
		List<String> onException_param = new ArrayList<String>();
		onException_param.add("com.datastax.driver.core.Connection");
		// This must be the declared type java.lang.Exception; a subtype name would not match the
		// signature.
		onException_param.add("java.lang.Exception");
		onException_param.add(long.class.getName());
		onException_param.add(int.class.getName());
		TransformerMethod onException = new TransformerMethod("onException", onException_param, "com.rendarel.apm.plugin.cassandra3.interceptor.ExecutionOnExceptionInterceptor");
		methods.add(onException);
		
		// onTimeout(Connection connection, long latency, int retryCount) {
		List<String> onTimeout_param = new ArrayList<String>();
		// onTimeout has no response or exception argument, so it takes three parameter types
		// instead of four.
		onTimeout_param.add("com.datastax.driver.core.Connection");
		onTimeout_param.add(long.class.getName());
		onTimeout_param.add(int.class.getName());
		TransformerMethod onTimeout = new TransformerMethod("onTimeout", onTimeout_param, "com.rendarel.apm.plugin.cassandra3.interceptor.ExecutionOnTimeoutInterceptor");
		methods.add(onTimeout);
		
		return methods;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Cassandra");
	}
}
