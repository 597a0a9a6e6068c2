/*
 * Registers the driver's result set implementation so that its no-argument close and next methods
 * are intercepted. The attribute slot requested by hasAttribute holds a ResultSetAttribute.
 * ResultSetCloseInterceptor reads that attribute to emit result rows when the result set is
 * closed.
 */
package com.rendarel.apm.plugin.mysql5;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResultSetImplListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("com/mysql/jdbc/ResultSetImpl");

		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		TransformerMethod closeMethod = new TransformerMethod("close", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.ResultSetCloseInterceptor");
		list.add(closeMethod);
		
		TransformerMethod nextMethod = new TransformerMethod("next", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.ResultSetNextInterceptor");
		list.add(nextMethod);
		
		return list;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}
	
	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
