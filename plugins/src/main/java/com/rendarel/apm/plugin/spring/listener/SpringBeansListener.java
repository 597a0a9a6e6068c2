/*
 * Picks which loaded classes get woven with SpringBeansInterceptor. A class qualifies only when
 * its slash-form name is a key in SpringBeanMethodCollector's pattern map, which the classpath
 * scan interceptor fills. JDK, Spring and agent classes, and names containing $, are rejected
 * first. Each match bumps a shared counter and records whether that class's calls are counted.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;
import com.rendarel.apm.plugin.spring.interceptor.SpringBeansInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpringBeansListener implements NoneNamedListener {
    private static final Logger LOGGER = LogFactory.getLogger();

    public void init() {
        CollectorManager.TAGS.add("SpringBean");
    }

    public List<String> matchClass(String className,
                                   byte[] classfileBuffer) {
        // A null return from matchClass means the class is not woven.
        if (className == null) {
            return null;
        }

        if (className.startsWith("sun/") || className.startsWith("java/") ||
                className.startsWith("javax/") || className.startsWith("org/springframework/")) {
            return null;
        }
        if (className.startsWith("com/rendarel/apm/bootstrap") || className.startsWith("com/rendarel/apm/premain") ||
                className.startsWith("com/rendarel/apm/transformer")) {
            return null;
        }
        // Nested or generated classes whose names contain $, such as x/y/Foo$Bar, are never woven.
        if (className.contains("$")) {
            return null;
        }
        HashMap<String, SpringBeanMethodPattern> methodPatternHashMap = SpringBeanMethodCollector.getInstance().getMethodPatternMap();
        // Until a scan has recorded patterns the map is empty, so every class is passed over; a
        // class loaded before its pattern is recorded is not matched here.
        if (methodPatternHashMap == null || methodPatternHashMap.isEmpty()) {
            return null;
        }

        // Keys are slash-separated, matching the form of className given here.
        if (methodPatternHashMap.keySet().contains(className)) {
            CollectorManager.SPRING_BEAN_COUNT.incrementAndGet();
            LOGGER.info(className + "transform is: " + CollectorManager.SPRING_BEAN_COUNT);
            // The pattern's statistics flag is stored per class for later counting.
            SpringBeanMethodCollector.setNeedCount(className, methodPatternHashMap.get(className).isStatistics());
            // A non-null empty list, unlike the null returned on every other path, marks the class
            // as matched.
            return new ArrayList<String>();
        }

        return null;
    }


    public String getInterceptor() {
        return SpringBeansInterceptor.class.getName();
    }

    public boolean hasAttribute() {
        return false;
    }

    public boolean appendBootstrapClassLoader() {
        return false;
    }

}
