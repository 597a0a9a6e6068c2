/*
 * Instruments plain MariaDB statements by intercepting executeInternal with
 * StatementExecuteInterceptor, which records the SQL text, errors and row counts for each call.
 */
package com.rendarel.apm.plugin.mariadb;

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
		Set<String> classes = new HashSet<String>();
		classes.add("org/mariadb/jdbc/MariaDbStatement");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// Only the executeInternal overload with parameters (String, int, int) is matched, and
		// StatementExecuteInterceptor casts the first argument to the SQL string.
		List<TransformerMethod> tms = new ArrayList<TransformerMethod>();

		// Statement执行SQL(update, query)
		TransformerMethod tm = new TransformerMethod("executeInternal", Arrays.asList(new String[] { String.class.getName(), int.class.getName(), int.class.getName() }),
				"com.rendarel.apm.plugin.mariadb.interceptor.StatementExecuteInterceptor");

		tms.add(tm);

		return tms;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
