/*
 * Hooks MQClientInstance's no-argument start and shutdown with interceptors that register and
 * unregister the instance with RocketMqClientHolder. It also exposes four of the instance's fields
 * to plugin code.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * 拦截 MQClientInstance 的 start 与 shutdown，
 * 并读取其 clientConfig、consumerTable、adminExtTable、serviceState 字段
 * 
 */
public class MQClientInstanceListener extends NamedListener {
	
	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("org/apache/rocketmq/client/impl/factory/MQClientInstance");
		return set;
	}
	
	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		// Besides registration, this hook reports exceptions thrown by start to the enabled
		// collectors.
		TransformerMethod start = new TransformerMethod("start",
				Collections.<String> emptyList(),
				"com.rendarel.apm.plugin.rocketmq.common.interceptor.MQClientInstanceStartInterceptor");
		list.add(start);
		TransformerMethod shutdown = new TransformerMethod("shutdown",
				Collections.<String> emptyList(),
				"com.rendarel.apm.plugin.rocketmq.common.interceptor.MQClientInstanceShutdownInterceptor");
		list.add(shutdown);
		return list;
	}
	
	@Override
	public List<String> getFields() {
		// Position matters: MQClientInstanceShutdownInterceptor reads getLopsFileds()[3] as
		// serviceState because it is fourth here, so inserting or reordering names shifts that
		// index.
		return Arrays.asList("clientConfig", "consumerTable", "adminExtTable",
				"serviceState");
	}
	
}
