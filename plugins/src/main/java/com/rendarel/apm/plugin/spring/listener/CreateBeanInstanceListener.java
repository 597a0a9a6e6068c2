/*
 * Hooks CreateBeanInstanceInterceptor onto createBeanInstance(String, RootBeanDefinition,
 * Object[]) of AbstractAutowireCapableBeanFactory, so the interceptor sees each instance that
 * method creates.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateBeanInstanceListener extends NamedListener {
	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
		params.add("java.lang.String");
		params.add("org.springframework.beans.factory.support.RootBeanDefinition");
		// An array parameter is written as its element type followed by [].
		params.add("java.lang.Object[]");
		TransformerMethod invoke = new TransformerMethod("createBeanInstance", params,
				"com.rendarel.apm.plugin.spring.interceptor.CreateBeanInstanceInterceptor");
		list.add(invoke);
		return list;
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The same factory class as ApplyBeanPostProcessorListener, given in slash-separated
		// internal form.
		set.add("org/springframework/beans/factory/support/AbstractAutowireCapableBeanFactory");
		return set;
	}
}
