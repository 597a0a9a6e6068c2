/*
 * Instruments the parameterless execute method of the four MariaDB prepared statement classes
 * listed here. It also exposes four fields of each instance, from which
 * PreparedStatementExecuteInterceptor reads the SQL text and the bound parameters.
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

public class PrepareStatementListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		classes.add("org/mariadb/jdbc/ServerSidePreparedStatement");
		classes.add("org/mariadb/jdbc/MariaDbPreparedStatementClient");
		classes.add("org/mariadb/jdbc/MariaDbPreparedStatementServer");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> tms = new ArrayList<TransformerMethod>();

		// preparedstatement 执行update或query操作
		TransformerMethod tm = new TransformerMethod("execute", new ArrayList<String>(), "com.rendarel.apm.plugin.mariadb.interceptor.PreparedStatementExecuteInterceptor");
		tms.add(tm);
		return tms;
	}

	@Override
	public List<String> getFields() {
		// PreparedStatementExecuteInterceptor reads the field array by position: 0 and 3 give the
		// SQL text, 1 the parameter array and 2 the parameter map, so this list's order must stay
		// matched to those indices.
		return Arrays.asList(new String[] { "sqlQuery", "parameters", "currentParameterHolder", "sql" });
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
