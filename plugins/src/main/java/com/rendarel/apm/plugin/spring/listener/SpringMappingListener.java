/*
 * Tells the agent to weave SpringMappingInterceptor into
 * AbstractHandlerMethodMapping.registerHandlerMethod, so that the URL patterns of each handler
 * mapping are captured as Spring MVC registers them.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpringMappingListener extends NamedListener {
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> tms = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
        // These types must match registerHandlerMethod(Object handler, Method method, T mapping),
        // whose erased generic mapping is Object. The mapping is the argument the interceptor
        // reads at index 2.
        params.add("java.lang.Object");
        params.add("java.lang.reflect.Method");
        params.add("java.lang.Object");
		TransformerMethod tm = new TransformerMethod("registerHandlerMethod", params,
				"com.rendarel.apm.plugin.spring.interceptor.SpringMappingInterceptor");
		tms.add(tm);
		return tms;
	}


	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/springframework/web/servlet/handler/AbstractHandlerMethodMapping");
		return classes;
	}

}
