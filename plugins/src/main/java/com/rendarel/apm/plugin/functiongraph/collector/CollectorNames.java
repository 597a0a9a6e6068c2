/*
 * Shared string names for the collector and its detail and cluster aggregators.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

public class CollectorNames {
	public static final String FUNCTION_GRAPH = "Functiongraph";
	public static final String SERVER_DETAIL = "detail";
	public static final String SERVER_CLUSTER = "cluster";
}
