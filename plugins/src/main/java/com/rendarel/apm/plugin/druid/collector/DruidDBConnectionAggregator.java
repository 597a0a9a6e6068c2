/*
 * Connection-pool aggregator for Druid that changes only the two field names given to the
 * DBConnectionAggregator base, one for the time-span threshold and one for the pool-info flag.
 */
package com.rendarel.apm.plugin.druid.collector;

import com.rendarel.apm.bootstrap.plugin.connectionpool.DBConnectionAggregator;

/**
 * Druid 数据库连接指标数据汇总器
 */
public class DruidDBConnectionAggregator extends DBConnectionAggregator {

	
	private static final String TIME_SPAN_THRESHOLD = "DruidTimeSpanThreshold";
	
	private static final String GET_POOL_INFO = "DruidGetPoolInfo";
	
	
	@Override
	public String getTimeSpanThresholdFieldName() {
		return TIME_SPAN_THRESHOLD;
	}

	@Override
	public String getPoolInfoFieldName() {
		return GET_POOL_INFO;
	}

}
