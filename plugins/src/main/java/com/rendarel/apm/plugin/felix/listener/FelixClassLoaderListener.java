/*
 * Selects the Felix framework class for rewriting and binds two of its constructors to
 * FelixClassLoaderInterceptor. One constructor takes a Map and a ModuleConnector, and the other
 * takes only the Map.
 */
package com.rendarel.apm.plugin.felix.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FelixClassLoaderListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// Names the class in internal slash-separated form rather than with dots.
		set.add("org/apache/felix/framework/Felix");
		return set;

	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		
		List<TransformerMethod> methodList = new ArrayList<TransformerMethod>();
		// add transformer method(constructor)
		List<String> parameters = new ArrayList<String>();
		parameters.add("java.util.Map");
		parameters.add("org.osgi.framework.connect.ModuleConnector");
		// Both constructors take the Map first, so the interceptor's read of arguments[0] finds
		// the configuration map for either one.
		TransformerMethod t = new TransformerMethod("constructor", parameters, "com.rendarel.apm.plugin.felix.interceptor.FelixClassLoaderInterceptor", true);
		methodList.add(t);
		List<String> parameters2 = new ArrayList<String>();
		parameters2.add("java.util.Map");
		TransformerMethod t2 = new TransformerMethod("constructor", parameters2, "com.rendarel.apm.plugin.felix.interceptor.FelixClassLoaderInterceptor", true);
		methodList.add(t2);
		
		return methodList;
	}

}
