/*
 * Supplies the Hikari-specific parameter names under which the shared connection-pool aggregator
 * looks up its time-span threshold and pool-info switch.
 */
package com.rendarel.apm.plugin.hikari.collector;

import com.rendarel.apm.bootstrap.plugin.connectionpool.DBConnectionAggregator;

public class HikariDBConnectionAggregator extends DBConnectionAggregator{
    private static final String TIME_SPAN_THRESHOLD = "HikariTimeSpanThreshold";
    private static final String GET_POOL_INFO = "HikariGetPoolInfo";

    @Override
    public String getTimeSpanThresholdFieldName() {
        return TIME_SPAN_THRESHOLD;
    }

    @Override
    public String getPoolInfoFieldName() {
        return GET_POOL_INFO;
    }
}
