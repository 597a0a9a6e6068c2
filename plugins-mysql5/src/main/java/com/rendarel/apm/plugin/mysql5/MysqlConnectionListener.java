/*
 * Registers instrumentation for the MySQL driver's connection class: its constructor goes to
 * MysqlConnectionInterceptor and its no-argument close to MysqlConnectionCloseInterceptor.
 * hasAttribute asks for a per-instance attribute slot, where the constructor interceptor stores a
 * connection id that the close interceptor later reads. getFields exposes the connection's host
 * and port fields so the constructor interceptor can build the database name.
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

public class MysqlConnectionListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// Class names use the JVM internal form, with slashes rather than dots.
		set.add("com/mysql/jdbc/ConnectionImpl");

		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		TransformerMethod constructMethod = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.mysql5.interceptor.MysqlConnectionInterceptor", true);
		list.add(constructMethod);

		TransformerMethod pushTargetMethod = new TransformerMethod("close", new ArrayList<String>(), "com.rendarel.apm.plugin.mysql5.interceptor.MysqlConnectionCloseInterceptor");
		list.add(pushTargetMethod);

		return list;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}
	
	@Override
	public List<String> getFields() {
		// Order matters: MysqlConnectionInterceptor casts fields[0] to the String host and
		// fields[1] to the Integer port.
		return Arrays.asList("host", "port");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Mysql");
	}

}
