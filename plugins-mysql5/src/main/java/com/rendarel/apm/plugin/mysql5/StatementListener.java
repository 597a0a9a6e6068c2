/*
 * Registers plain (non-prepared) statement execution in the driver's statement class. The internal
 * execute methods are selected by exact parameter types, so other overloads of the same name are
 * left alone. Each selected method routes to its own interceptor.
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

public class StatementListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("com/mysql/jdbc/StatementImpl");
		
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		// Type names resolve to "java.lang.String" and "boolean", so this matches only
		// executeUpdateInternal(String, boolean, boolean).
		TransformerMethod updateMethod = new TransformerMethod("executeUpdateInternal", Arrays.asList(String.class.getName(), boolean.class.getName(), boolean.class.getName()), "com.rendarel.apm.plugin.mysql5.interceptor.StatementExecuteUpdateInterceptor");
		list.add(updateMethod);
		
		TransformerMethod method = new TransformerMethod("executeInternal", Arrays.asList(String.class.getName(), boolean.class.getName()), "com.rendarel.apm.plugin.mysql5.interceptor.StatementExecuteInterceptor");
		list.add(method);
		
		// The String argument selects executeQuery(String), not the no-argument form that prepared
		// statements inherit.
		TransformerMethod method2 = new TransformerMethod("executeQuery", Arrays.asList(String.class.getName()), "com.rendarel.apm.plugin.mysql5.interceptor.StatementExecuteQueryInterceptor");
		list.add(method2);
		
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}
	
}
