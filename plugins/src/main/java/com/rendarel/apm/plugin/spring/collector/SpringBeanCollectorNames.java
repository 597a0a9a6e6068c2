/*
 * Holds the collector name SpringBean, which SpringBeanMethodCollector returns as its name.
 */
package com.rendarel.apm.plugin.spring.collector;

public class SpringBeanCollectorNames {
	final public static String SPRING_BEAN = "SpringBean";
}
