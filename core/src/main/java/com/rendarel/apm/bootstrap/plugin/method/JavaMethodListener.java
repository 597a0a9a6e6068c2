/*
 * Decides which loading classes get the method interceptor. matchClass drops JDK, agent and nested
 * classes, then takes the first MethodPattern whose class regex matches the whole slash-separated
 * name. For a match, it stores the pattern's statistics flag as the class's counting flag and
 * returns the comma-separated method names, or an empty list when none are listed. A null result
 * leaves the class uninstrumented. init adds the collector tag and loads the collector.
 */
package com.rendarel.apm.bootstrap.plugin.method;

import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.plugin.collector.method.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.collector.method.JavaMethodCollector;
import com.rendarel.apm.bootstrap.plugin.collector.method.MethodPattern;
import com.rendarel.apm.bootstrap.plugin.method.interceptor.JavaMethodInterceptor;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class JavaMethodListener implements NoneNamedListener {
	public void init() {
		CollectorManager.TAGS.add(CollectorNames.COLLECTOR_JAVA_METHOD);
		// Called only for its side effect: loading JavaMethodCollector runs its static block,
		// which registers the collector.
		JavaMethodCollector.getInstance();
	}

	public List<String> matchClass(String className, byte[] classfileBuffer) {

		if (className == null)
			return null;
		// Class names arrive here in internal form, with slashes instead of dots.
		if (className.startsWith("sun/") || className.startsWith("java/") || className.startsWith("javax/"))
			return null;
		if (className.startsWith("com/rendarel/apm/bootstrap") || className.startsWith("com/rendarel/apm/premain") || className.startsWith("com/rendarel/apm/transformer"))
			return null;
		if (className.contains("$"))
			return null;
		List<MethodPattern> methodPatterns = JavaMethodCollector.getInstance().getMethodPatterns();
		for (MethodPattern methodPattern : methodPatterns) {
			boolean isMatch = Pattern.matches(methodPattern.getClassName(), className);
			// Only the first matching pattern counts; later patterns for the same class are
			// ignored.
			if (isMatch) {
				String methods = methodPattern.getMethodNames();
				JavaMethodCollector.setNeedCount(className, methodPattern.isStatistics());
				if (!StringUtils.isBlank(methods)) {
					String[] methodArray = methods.split(",");
					return Arrays.asList(methodArray);
				} else {
					return new ArrayList<String>();
				}
			}
		}
		return null;
	}

	public String getInterceptor() {
		return JavaMethodInterceptor.class.getName();
	}

	public boolean hasAttribute() {
		return false;
	}

	@Override
	public boolean appendBootstrapClassLoader() {
		return true;
	}
}
