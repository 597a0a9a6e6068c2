/*
 * An empty subclass that gives the default section stats a type name in this package.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class ServerStatsBase extends DefaultSectionStats {

	// 所有属性均委托给super实现
}
