/*
 * Singleton collector that times instrumented method calls, feeds the durations to one shared
 * JavaMethodAggregator, and reloads its method-pattern configuration. Loading the class runs the
 * static block, which attaches the aggregator and registers the singleton. Each thread keeps a
 * stack of nanoTime start stamps. onStart pushes a stamp, and onFinally pops the latest one and
 * passes on the difference, so nested calls on one thread pair up last-in first-out. needCountMap
 * records, per class name, whether calls are counted. parseParameter replaces the patterns and
 * body settings, then retransforms loaded classes matched by the old or new patterns when
 * instrumentation is available.
 */
package com.rendarel.apm.bootstrap.plugin.collector.method;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 方法级监控收集器
 */
public class JavaMethodCollector extends Collector {
	public final static JavaMethodCollector INSTANCE = new JavaMethodCollector();
	public final static JavaMethodAggregator JAVA_METHOD_AGGREGATOR = new JavaMethodAggregator();
	/**
	 * Per-thread stack of start times, created on a thread's first onStart.
	 */
	private static ThreadLocal<ArrayDeque<Long>> arrayDeque = new ThreadLocal<ArrayDeque<Long>>();
	/**
	 * Concurrent map because it is written during class matching and retransformation and read by
	 * interceptor hooks on any thread.
	 */
	private static Map<String, Boolean> needCountMap = new ConcurrentHashMap<String, Boolean>();

	private static boolean bodyDetail = false;
	private static int bodyDetailLength = 8192;
	private List<MethodPattern> methodPatterns = new ArrayList<MethodPattern>();

	static {
		INSTANCE.addModelAggregator(JAVA_METHOD_AGGREGATOR);
		INSTANCE.register();
	}

	public static JavaMethodCollector getInstance() {
		return INSTANCE;
	}

	public static void setNeedCount(String className, Boolean needCount) {
		needCountMap.put(className, needCount);
	}

	public static boolean needCount(String className) {
		Boolean result = needCountMap.get(className);
		// A class that was never marked counts as not counted.
		if (result == null)
			return false;
		else
			return result.booleanValue();
	}

	/**
	 * onStart和每一个onFinally必须是一一对应的
	 * 建议运行的方法中不要再使用JavaMethodCollector中的方法,避免出现不对应的情况
	 */
	public static void onStart(String className, String methodName) {
		ArrayDeque<Long> ad = arrayDeque.get();
		if (ad == null) {
			ad = new ArrayDeque<Long>();
			arrayDeque.set(ad);
		}
		long startTime = System.nanoTime();
		// Pushed at the tail and popped from the tail in onFinally. For example, A starts at 100
		// and nested B at 150; B ends at 170 and gets 20, then A ends at 200 and gets 100.
		ad.offerLast(startTime);

		JAVA_METHOD_AGGREGATOR.onStart(className, methodName);
	}

	public static void onThrowable(String className, String methodName, Throwable t) {
		JAVA_METHOD_AGGREGATOR.onThrowable(className, methodName, t);
	}

	public static void onFinally(String className, String methodName) {
		ArrayDeque<Long> ad = arrayDeque.get();
		if (ad != null) {
			Long startTime = ad.pollLast();
			// An onFinally without a matching onStart finds an empty stack and records nothing.
			if (startTime != null) {
				long endTime = System.nanoTime();
				long timeUsed = endTime - startTime;
				JAVA_METHOD_AGGREGATOR.onFinally(className, methodName, timeUsed);
			}
		}
	}

	public static boolean isBodyDetail() {
		return bodyDetail;
	}

	public static int getBodyDetailLength() {
		return bodyDetailLength;
	}

	@Override
	public void parseParameter(Map<String, String> parameters) {
		if (parameters == null)
			parameters = new HashMap<String, String>();

		// The previous patterns are kept so that classes matched only by a dropped pattern are
		// retransformed too.
		List<MethodPattern> oldMethodPatterns = methodPatterns;

		// 解析methodPatterns json字符串
		String methodPatternsStr = parameters.get("methodPatterns");
		// A blank or missing value clears all patterns.
		if (StringUtils.isBlank(methodPatternsStr)) {
			methodPatterns = new ArrayList<MethodPattern>();
		} else {
			methodPatterns = APIService.getJsonApi().parseList(methodPatternsStr, MethodPattern.class);
		}

		// 解析bodyDetail参数
		Boolean bodyDetail = ParameterParseUtil.getParameterValue(parameters, "bodyDetail", Boolean.class);
		if (bodyDetail != null) {
			JavaMethodCollector.bodyDetail = bodyDetail;
		} else {
			// A missing bodyDetail resets to false rather than keeping the earlier value.
			JavaMethodCollector.bodyDetail = false;
		}

		// 解析bodyDetailLength参数
		Integer bodyDetailLength = ParameterParseUtil.getParameterValue(parameters, "bodyDetailLength", Integer.class);
		if (bodyDetailLength != null) {
			JavaMethodCollector.bodyDetailLength = bodyDetailLength;
		} else {
			// A missing bodyDetailLength likewise resets to 8192.
			JavaMethodCollector.bodyDetailLength = 8192;
		}

		// Retransformation needs the Instrumentation instance; without it only the new patterns
		// are stored.
		if (InstrumentationManager.inst != null) {
			retransformClasses(oldMethodPatterns, methodPatterns);
		}

	}

	@Override
	public String getCollectorName() {
		return CollectorNames.COLLECTOR_JAVA_METHOD;
	}

	/**
	 * 重新转换类名匹配新旧方法模式的已加载类
	 * 
	 * @param oldJavaMethodPattern 旧的方法模式
	 * @param newJavaMethodPattern 新的方法模式
	 */
	private void retransformClasses(List<MethodPattern> oldJavaMethodPattern, List<MethodPattern> newJavaMethodPattern) {
		try {
			// The union of old and new class patterns; the set removes duplicates so each regex is
			// tried once per class.
			HashSet<String> classPatternsSet = new HashSet<String>();
			for (int i = 0; i < newJavaMethodPattern.size(); i++) {
				String className = newJavaMethodPattern.get(i).getClassName();
				classPatternsSet.add(className);
			}

			for (int i = 0; i < oldJavaMethodPattern.size(); i++) {
				String className = oldJavaMethodPattern.get(i).getClassName();
				classPatternsSet.add(className);
			}

			// With no patterns, old or new, there is nothing to retransform.
			if (classPatternsSet.size() == 0)
				return;

			Class<?>[] loadedClasses = InstrumentationManager.inst.getAllLoadedClasses();
			for (Class<?> loadedClass : loadedClasses) {
				String className = loadedClass.getName();
				// Agent classes are never retransformed.
				if (className.startsWith("com.rendarel.apm.bootstrap") || className.startsWith("com.rendarel.apm.premain") || className.startsWith("com.rendarel.apm.transformer"))
					continue;

				// Only class names starting with com or org are considered.
				if (!className.startsWith("com") && !className.startsWith("org"))
					continue;

				// Names containing $ are skipped, matching the filter in JavaMethodListener.
				if (className.contains("$"))
					continue;

				for (String classPattern : classPatternsSet) {
					// Pattern.matches requires the regex to match the whole class name, not just a
					// part.
					boolean isMatch = Pattern.matches(classPattern, className);
					if (isMatch) {
						// Counting for the class is switched off before it is retransformed.
						needCountMap.put(className, false);
						InstrumentationManager.inst.retransformClasses(loadedClass);
						// One matching pattern is enough, so the class is retransformed at most
						// once.
						break;
					}
				}
			}
		} catch (Throwable e) {
			LogFactory.getLogger().log(Level.SEVERE, "javamethod retranform error ", e);
		}
	}

	public List<MethodPattern> getMethodPatterns() {
		return methodPatterns;
	}
	
	public void setMethodPatterns(List<MethodPattern> methodPatterns) {
		this.methodPatterns = methodPatterns;
	}
}
