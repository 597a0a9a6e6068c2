/*
 * Registers instrumentation for MariaDB connection objects. The constructor goes to
 * MysqlConnectionInterceptor, which assigns a connection id, and close goes to
 * MysqlConnectionCloseInterceptor, which reports that id as destroyed.
 */
package com.rendarel.apm.plugin.mariadb;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MysqlConnectionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/mariadb/jdbc/MariaDbConnection");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> tms = new ArrayList<TransformerMethod>();

		TransformerMethod tm = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.mariadb.interceptor.MysqlConnectionInterceptor", true);
		tms.add(tm);

		// 连接关闭
		tm = new TransformerMethod("close", new ArrayList<String>(), "com.rendarel.apm.plugin.mariadb.interceptor.MysqlConnectionCloseInterceptor");
		tms.add(tm);

		return tms;
	}

	@Override
	public boolean hasAttribute() {
		// Both interceptors store and read the connection id as a per-instance attribute through
		// TransformAccess.
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
