/*
 * Hooks ApplyBeanPostProcessorInterceptor onto applyBeanPostProcessorsBeforeInstantiation(Class,
 * String) of AbstractAutowireCapableBeanFactory; the method name together with the ordered
 * parameter type names selects the overload.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplyBeanPostProcessorListener extends NamedListener {
	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
		// Parameter types use dotted fully qualified names, in declaration order.
		params.add("java.lang.Class");
		params.add("java.lang.String");
		TransformerMethod invoke = new TransformerMethod("applyBeanPostProcessorsBeforeInstantiation", params,
				"com.rendarel.apm.plugin.spring.interceptor.ApplyBeanPostProcessorInterceptor");
		list.add(invoke);
		return list;
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The target class uses the slash-separated internal form, unlike the dotted parameter
		// names above.
		set.add("org/springframework/beans/factory/support/AbstractAutowireCapableBeanFactory");
		return set;
	}
}
