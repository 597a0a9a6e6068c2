/*
 * Binds one interceptor to PgStatement's executeInternal. It is the only listener here that pins
 * an overload by listing argument types. It overrides neither fields nor the attribute flag, so
 * those come from NamedListener's defaults.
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
 * StatementListener
 */
public class StatementListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#getClasses()
	 */
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/postgresql/jdbc/PgStatement");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
		// In order, the three type names give the executeInternal signature CachedQuery,
		// ParameterList, int. int.class.getName() yields the plain name int.
		String[] inputArgs = { "org.postgresql.core.CachedQuery", "org.postgresql.core.ParameterList",
				int.class.getName() };
		TransformerMethod method = new TransformerMethod("executeInternal", Arrays.asList(inputArgs),
				"com.rendarel.apm.plugin.postgresql.interceptor.StatementExecuteInternalInterceptor");
		methods.add(method);
		return methods;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Postgresql");
	}

}
