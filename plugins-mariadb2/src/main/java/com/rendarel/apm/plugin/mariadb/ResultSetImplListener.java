/*
 * Instruments MariaDB SelectResultSet so its rows can be captured. ResultSetNextInterceptor
 * handles next and appends each fetched row to a ResultSetAttribute stored on the instance.
 * ResultSetCloseInterceptor handles close: it sends the collected rows with the span event and
 * then clears the attribute.
 */
package com.rendarel.apm.plugin.mariadb;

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
		Set<String> classes = new HashSet<String>();
		classes.add("org/mariadb/jdbc/internal/com/read/resultset/SelectResultSet");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> tms = new ArrayList<TransformerMethod>();

		TransformerMethod tm = new TransformerMethod("close", new ArrayList<String>(), "com.rendarel.apm.plugin.mariadb.interceptor.ResultSetCloseInterceptor");
		tms.add(tm);

		tm = new TransformerMethod("next", new ArrayList<String>(), "com.rendarel.apm.plugin.mariadb.interceptor.ResultSetNextInterceptor");
		tms.add(tm);

		return tms;
	}

	@Override
	public boolean hasAttribute() {
		// Both interceptors read that ResultSetAttribute from each result set instance through
		// TransformAccess.
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
