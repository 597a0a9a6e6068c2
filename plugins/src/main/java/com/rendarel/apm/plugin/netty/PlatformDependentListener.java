/*
 * Marks Netty's io/netty/util/internal/PlatformDependent class for instrumentation and names the
 * one method in it, incrementMemoryCounter taking a single int, whose calls are handed to
 * PlatformDependentInterceptor.
 */
package com.rendarel.apm.plugin.netty;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlatformDependentListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("io/netty/util/internal/PlatformDependent");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		// The method is matched by its name plus the ordered list of parameter type names, here
		// just "int", and the interceptor is given as a fully qualified class name string.
		TransformerMethod incrementMemoryCounter = new TransformerMethod("incrementMemoryCounter",
				Arrays.asList(new String[]{int.class.getName()}), "com.rendarel.apm.plugin.netty.interceptor.PlatformDependentInterceptor");
		list.add(incrementMemoryCounter);
		return list;
	}

}
