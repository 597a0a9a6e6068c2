/*
 * Registers the driver's PgResultSet class without any method interceptors, declaring its rows and
 * fields fields. It reports true from hasAttribute and tags collected data as Postgresql. It
 * matches BaseQueryKeyListener except for the attribute flag and the two field names.
 */
package com.rendarel.apm.plugin.postgresql.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ResultSetlListener
 */
public class ResultSetlListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getClasses()
	 */
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/postgresql/jdbc/PgResultSet");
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
	 * @see com.rendarel.apm.bootstrap.NamedListener#hasAttribute()
	 */
	@Override
	public boolean hasAttribute() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getFields()
	 */
	@Override
	public List<String> getFields() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove names from it.
		// The order is rows, then fields.
		return Arrays.asList("rows", "fields");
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
