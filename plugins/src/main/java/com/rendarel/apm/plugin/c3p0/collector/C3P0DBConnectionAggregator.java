/*
 * Adapts the shared DBConnectionAggregator to C3P0 only by naming its two parameter keys, one for
 * the time-span threshold and one for the pool-info switch; all other behavior is inherited.
 */
package com.rendarel.apm.plugin.c3p0.collector;

import com.rendarel.apm.bootstrap.plugin.connectionpool.DBConnectionAggregator;

public class C3P0DBConnectionAggregator extends DBConnectionAggregator {
	
	private static final String TIME_SPAN_THRESHOLD = "C3P0TimeSpanThreshold";
	private static final String GET_POOL_INFO = "C3P0GetPoolInfo";

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.plugin.connectionpool.DBConnectionAggregator#getTimeSpanThresholdFieldName()
	 */
	@Override
	public String getTimeSpanThresholdFieldName() {
		return TIME_SPAN_THRESHOLD;
	}

    @Override
    public String getPoolInfoFieldName() {
        return GET_POOL_INFO;
    }

}
