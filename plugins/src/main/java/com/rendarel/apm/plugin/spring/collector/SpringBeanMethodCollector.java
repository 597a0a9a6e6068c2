/*
 * Collects Spring bean method patterns and asks JVM instrumentation to retransform bean classes so
 * those classes pick the patterns up. One shared instance is built when the class loads, given a
 * SpringBeanAggregator and registered before getInstance can return it. retransForm records a
 * pattern, then retransforms the bean class at most once, guarded by a per-class flag held in a
 * static concurrent map keyed by slash-separated class name. A second map, capped in size, holds
 * patterns by class name and is filled through putMethodPattern.
 */
package com.rendarel.apm.plugin.spring.collector;

import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringBeanMethodCollector extends Collector {

    private static final Logger LOGGER = LogFactory.getLogger();

    // 声明单实例
    public static final SpringBeanMethodCollector INSTANCE = new SpringBeanMethodCollector();

    public static final SpringBeanAggregator SPRING_BEAN_AGGREGATOR = new SpringBeanAggregator();
    
    /**
     * Holds the once-only retransform flag for each class; a missing entry reads as false in
     * needCount.
     */
    private static Map<String, Boolean> needCountMap = new ConcurrentHashMap<String, Boolean>();
    
    static {
        // 注册一个SpringBean的聚合器
        INSTANCE.addModelAggregator(SPRING_BEAN_AGGREGATOR);
        // Static initialisers run in text order, so the aggregator field above is already set when
        // it is added here.
        INSTANCE.register();
    }

    // 用于收集SpringBean的方法模式
    private List<SpringBeanMethodPattern> methodPatterns = new ArrayList<SpringBeanMethodPattern>();

    private HashMap<String, SpringBeanMethodPattern> methodPatternMap = new HashMap<String, SpringBeanMethodPattern>();

    public static SpringBeanMethodCollector getInstance() {
        return INSTANCE;
    }

    public static void setNeedCount(String className, Boolean needCount) {
        needCountMap.put(className, needCount);
    }
    
    public static boolean needCount(String className) {
        Boolean result = needCountMap.get(className);
        return result == null ? false : result;
    }

    public SpringBeanMethodCollector() {
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {

    }


    public void retransForm(final SpringBeanMethodPattern newMethodPattern, Class beanClass) {
        methodPatterns.add(newMethodPattern);
        // The pattern is kept even when no Instrumentation is available yet; only the retransform
        // is skipped.
        if (InstrumentationManager.inst != null) {
            retransformClasses(beanClass);
        }
    }

    @Override
    public String getCollectorName() {
        return "SpringBean";
    }

    // 跳过探针自身的类，只对com/org开头且不含$的类重新转换，每个类只转换一次
    private void retransformClasses(Class beanClass) {
        try {
            String className = beanClass.getName();
            if (className.startsWith("com.rendarel.apm")) {
                return;
            }
            // Only classes starting with com or org and without "$" are retransformed, and each at
            // most once.
            // The flag is kept under the slash name, as SpringBeansListener sets it.
            String slashName = className.replace('.', '/');
            if ((className.startsWith("com") || className.startsWith("org")) && !className.contains("$") && !needCount(slashName)) {
                // The flag is set only after retransformClasses returns, so a call that throws
                // leaves the class unflagged and a later retransForm tries it again.
                InstrumentationManager.inst.retransformClasses(beanClass);
                setNeedCount(slashName, true);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "javamethod retranform failed", e);
        }
    }

    // 获取方法模式列表
    public List<SpringBeanMethodPattern> getMethodPatterns() {
        // Returns the field itself rather than a copy, so changes made by the caller affect the
        // collector's list.
        return methodPatterns;
    }

    public void setMethodPatterns(List<SpringBeanMethodPattern> methodPatterns) {
        this.methodPatterns = methodPatterns;
    }

    public HashMap<String, SpringBeanMethodPattern> getMethodPatternMap() {
        return methodPatternMap;
    }

    public void setMethodPatternMap(HashMap<String, SpringBeanMethodPattern> methodPatternMap) {
        this.methodPatternMap = methodPatternMap;
    }

    public void putMethodPattern(String className, SpringBeanMethodPattern methodPattern) {
        int springBeanMaxNumber = AgentConfigManager.getSpringBeanMaxNumber();
        // The check runs before the insert and uses >, so with a limit of 100 a put still succeeds
        // at size 100, and the map can reach 101 entries; once the map is over the limit, even
        // replacing an existing key is refused.
        if (methodPatternMap.size() > springBeanMaxNumber) {
            LOGGER.info("method pattern map length excced " + springBeanMaxNumber);
            return;
        }
        methodPatternMap.put(className, methodPattern);
    }
}
