/*
 * Names the DBCP-specific parameter keys, DbcpTimeSpanThreshold and DBCPGetPoolInfo, that the
 * shared connection-pool aggregator base asks its subclasses for; everything else is inherited.
 */
package com.rendarel.apm.plugin.dbcp.collector;

import com.rendarel.apm.bootstrap.plugin.connectionpool.DBConnectionAggregator;

public class DbcpDBConnectionAggregator extends DBConnectionAggregator {

	private static final String TIME_SPAN_THRESHOLD = "DbcpTimeSpanThreshold";
	private static final String GET_POOL_INFO = "DBCPGetPoolInfo";
	
	@Override
	public String getTimeSpanThresholdFieldName() {
		return TIME_SPAN_THRESHOLD;
	}
	
	@Override
	public String getPoolInfoFieldName() {
		return GET_POOL_INFO;
	}
    
}
