/*
 * Holds the collector name used for tagging, registration and trace spans.
 */
package com.rendarel.apm.bootstrap.plugin.collector.method;

/**
 * 收集器名称
 */
public class CollectorNames {
	public static final String COLLECTOR_JAVA_METHOD = "JavaMethod";
}
