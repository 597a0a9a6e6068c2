/*
 * Single shared collector that records Spring bean method patterns and asks JVM instrumentation to
 * retransform each matching bean class once. When the class is first initialized, its static block
 * adds the springbean aggregator to the instance and calls register. A static map of class names
 * marks which classes have already been retransformed, so repeat requests for the same class are
 * skipped.
 */
package com.rendarel.apm.plugin.spring.collector;

import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringBeanMethodCollector extends Collector {

    private static final Logger LOGGER = LogFactory.getLogger();
    
    public static final SpringBeanMethodCollector INSTANCE = new SpringBeanMethodCollector();

    public static final SpringBeanAggregator SPRING_BEAN_AGGREGATOR = new SpringBeanAggregator();

    /**
     * Shared by all threads. A class name maps to true once its class has been retransformed, and
     * needCount reads a missing name as false.
     */
    private static Map<String, Boolean> needCountMap = new ConcurrentHashMap<String, Boolean>();

    private List<SpringBeanMethodPattern> methodPatterns = new ArrayList<SpringBeanMethodPattern>();

    static {
        // These two calls run once, during class initialization, before getInstance can return
        // INSTANCE.
        INSTANCE.addModelAggregator(SPRING_BEAN_AGGREGATOR);
        INSTANCE.register();
    }

    public static SpringBeanMethodCollector getInstance() {
        return INSTANCE;
    }

    public static void setNeedCount(String className, Boolean needCount) {
        needCountMap.put(className, needCount);
    }

    public static boolean needCount(String className) {
        Boolean result = needCountMap.get(className);
        if (result == null) {
            return false;
        }
        return result;
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    /**
     * The pattern is always recorded, even when no Instrumentation is present; retransformation is
     * tried only when InstrumentationManager.inst is set.
     */
    public void retransForm(SpringBeanMethodPattern newMethodPattern, Class beanClass){
        methodPatterns.add(newMethodPattern);
        if (InstrumentationManager.inst != null) {
            retransformClasses(beanClass);
        }
    }

    @Override
    public String getCollectorName() {
        return SpringBeanCollectorNames.SPRING_BEAN;
    }

    private void retransformClasses(Class beanClass) {
        try {
            String className = beanClass.getName();
            if (className.startsWith("com.rendarel.apm")) { // 过滤sdk
                return;
            }
            // Only names starting with com or org, with no '$' (which excludes nested and
            // generated classes), and not yet marked are retransformed. For example,
            // com.shop.OrderService passes on its first call; after that needCount returns true
            // and later calls skip it.
            if ((className.startsWith("com") || className.startsWith("org"))
                    && !className.contains("$") && !needCount(className)) {
                InstrumentationManager.inst.retransformClasses(beanClass);
                // The class is marked only after the call, so if the retransform throws, the class
                // stays unmarked and a later call can retry it.
                setNeedCount(className, true);
            }
        } catch (Throwable e) {
            // Any Throwable, including errors from the instrumentation API, is logged here and
            // does not reach retransForm's caller.
            LOGGER.log(Level.SEVERE, "javamethod retranform failed", e);
        }
    }

    public List<SpringBeanMethodPattern> getMethodPatterns() {
        return methodPatterns;
    }

    public void setMethodPatterns(
            List<SpringBeanMethodPattern> methodPatterns) {
        // Replaces the whole list; later retransForm calls add to the list passed in here.
        this.methodPatterns = methodPatterns;
    }

}
