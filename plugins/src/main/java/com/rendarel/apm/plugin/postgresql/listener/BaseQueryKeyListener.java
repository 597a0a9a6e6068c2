/*
 * Registers the PostgreSQL driver's BaseQueryKey class with the agent's listener framework and
 * tags collected data as Postgresql. It asks for no method interception but declares the sql
 * field. The class set, the empty method list and the field list are each built fresh on every
 * call.
 */
package com.rendarel.apm.plugin.postgresql.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BaseQueryKeyListener
 */
public class BaseQueryKeyListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getClasses()
	 */
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		// The class name is given in JVM internal form, with slashes rather than dots.
		classes.add("org/postgresql/core/BaseQueryKey");
		return classes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getTransformerMethod()
	 */
	@Override
	public List<TransformerMethod> getTransformerMethod() {
		return new ArrayList<TransformerMethod>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getFields()
	 */
	@Override
	public List<String> getFields() {
		return Collections.singletonList("sql");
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
