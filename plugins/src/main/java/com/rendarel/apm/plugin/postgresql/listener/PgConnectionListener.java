/*
 * Hooks the PostgreSQL driver's PgConnection class with two interceptor bindings, one on the
 * constructor and one on close. Both interceptors are named by fully qualified class-name strings
 * rather than class references. hasAttribute returns true here, whereas BaseQueryKeyListener
 * leaves the base default. Each call to getTransformerMethod builds a new list.
 */
package com.rendarel.apm.plugin.postgresql.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PgConnectionListener
 */
public class PgConnectionListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getClasses()
	 */
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/postgresql/jdbc/PgConnection");
		return classes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getTransformerMethod()
	 */
	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

		// The constructor binding passes a fourth argument, true, which the close binding omits.
		// Passing null leaves the argument-type list unset.
		TransformerMethod cons = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.postgresql.interceptor.ConnectionInterceptor", true);
		methods.add(cons);

		TransformerMethod method = new TransformerMethod("close", null,
				"com.rendarel.apm.plugin.postgresql.interceptor.ConnectionCloseInterceptor");
		methods.add(method);

		return methods;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#hasAttribute()
	 */
	@Override
	public boolean hasAttribute() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#addTag()
	 */
	@Override
	public void addTag() {
		CollectorManager.addTag("Postgresql");
	}

}
