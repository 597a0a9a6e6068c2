/*
 * Tells the instrumentation bootstrap which runtime server class to transform, which three of its
 * methods to intercept and which interceptor class handles each, and adds the Functiongraph tag to
 * the collector manager. Each method is matched by its name and a single parameter type written as
 * a dotted class name, while the target class uses the slash-separated internal form.
 */
package com.rendarel.apm.plugin.functiongraph;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.functiongraph.collector.CollectorNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProcessInvokeListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		// Written in the JVM internal form with slashes, unlike the dotted parameter and
		// interceptor names below.
		classes.add("com/huawei/services/runtime/action/RuntimeServerHandler");
		return classes;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> tMethods = new ArrayList<TransformerMethod>();
		// Each entry pairs a method name and its exact parameter type list with an interceptor
		// class that is given only as a string.
		TransformerMethod method1 = new TransformerMethod("processInvoke", Arrays.asList(new String[] { "com.huawei.function.runtime.rpc.generate.InvokeRequest" }),
				"com.rendarel.apm.plugin.functiongraph.interceptor.ProcessInvokeInterceptor");
		tMethods.add(method1);
		TransformerMethod method2 = new TransformerMethod("loadFunction", Arrays.asList(new String[] { "com.huawei.function.runtime.rpc.generate.LoadRequest" }),
				"com.rendarel.apm.plugin.functiongraph.interceptor.LoadFunctionInterceptor");
		tMethods.add(method2);
		TransformerMethod method3 = new TransformerMethod("initializeFunction", Arrays.asList(new String[] { "com.huawei.function.runtime.rpc.generate.InitializerRequest" }),
				"com.rendarel.apm.plugin.functiongraph.interceptor.InitializeFunctionInterceptor");
		tMethods.add(method3);
		return tMethods;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag(CollectorNames.FUNCTION_GRAPH);
	}

}
