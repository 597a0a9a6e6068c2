/*
 * Registers the driver's prepared statement class so that its no-argument executeUpdate, execute
 * and executeQuery each route to their own interceptor. Those three interceptors share
 * PreparedStatementInteceptor for the collector and connection calls. All three report to the same
 * collector and trace.
 */
package com.rendarel.apm.plugin.mysql5;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrepareStatementListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("com/mysql/jdbc/PreparedStatement");

		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// An empty parameter list selects the no-argument overload, the one called after
		// parameters have been bound.
		TransformerMethod method = new TransformerMethod("executeUpdate", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.PreparedStatementExecuteUpdateInterceptor");
		list.add(method);

		TransformerMethod method1 = new TransformerMethod("execute", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.PreparedStatementExecuteInterceptor");
		list.add(method1);

		TransformerMethod method2 = new TransformerMethod("executeQuery", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.PreparedStatementExecuteQueryInterceptor");
		list.add(method2);

		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

	@Override
	public List<String> getFields() {
		// Exposes the statement's originalSql field for reading by the instrumentation.
		return Arrays.asList("originalSql");
	}

}
