/*
 * Checks each class as it loads, matching its name against the class-name regexes held by
 * SpringBeanMethodCollector. On a match, it records that pattern's statistics flag for the class
 * and routes the class to SpringBeansInterceptor. init registers the "SpringBean" tag with
 * CollectorManager.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;
import com.rendarel.apm.plugin.spring.interceptor.SpringBeansInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SpringBeansListener implements NoneNamedListener {
	@Override
	public void init() {
		CollectorManager.TAGS.add("SpringBean");
	}

	@Override
	public List<String> matchClass(String className, byte[] classfileBuffer) {
		if (className == null) {
			return null;
		}

		// JDK classes under sun/, java/ and javax/ and the agent's own packages are rejected
		// before any regex work.
		if (className.startsWith("sun/") || className.startsWith("java/") || className.startsWith("javax/")) {
			return null;
		}

		if (className.startsWith("com/rendarel/apm/bootstrap") || className.startsWith("com/rendarel/apm/premain")
				|| className.startsWith("com/rendarel/apm/transformer")) {
			return null;
		}

		// Names containing '$', meaning nested, anonymous and many generated classes, are never
		// matched.
		if (className.contains("$")) {
			return null;
		}

		List<SpringBeanMethodPattern> methodPatterns = SpringBeanMethodCollector.getInstance().getMethodPatterns();
		for (SpringBeanMethodPattern methodPattern : methodPatterns) {
			// Pattern.matches must match the whole slash-form name: "com/example/.*" matches
			// "com/example/Foo", but "com/example" does not.
			boolean isMatch = Pattern.matches(methodPattern.getClassName(), className);
			if (isMatch) {
				// The first matching pattern wins, and only its statistics flag is recorded; a
				// match returns an empty list rather than null.
				SpringBeanMethodCollector.setNeedCount(className, methodPattern.isStatistics());
				return new ArrayList<String>();
			}
		}
		return null;
	}

	@Override
	public String getInterceptor() {
		return SpringBeansInterceptor.class.getName();
	}

	@Override
	public boolean hasAttribute() {
		return false;
	}

	@Override
	public boolean appendBootstrapClassLoader() {
		return false;
	}
}
