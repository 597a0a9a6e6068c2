/*
 * Singleton collector for the Hikari plugin that passes interceptor events to four aggregators:
 * per-URL pool snapshots, connection timing, exceptions and driver version. The static initializer
 * wires up the aggregators and registers the instance when the class loads, so callers can use
 * INSTANCE and the static on* hooks without any setup. Interceptors call onStart before a pool
 * hands out a connection, onThrowable on failure and onFinally afterwards. The instance methods
 * expose the connection aggregator's threshold, its pool-info switch and the counts taken before
 * the call.
 */
package com.rendarel.apm.plugin.hikari.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.zaxxer.hikari.pool.HikariPool;

import java.util.Map;

public class HikariCollector extends Collector{
    public static final HikariCollector INSTANCE = new HikariCollector();

    private static final HikariDataSourceAggregator HIKARI_DATA_SOURCE_AGGREGATOR = new HikariDataSourceAggregator();
    private static final HikariDBConnectionAggregator HIKARI_DB_CONNECTION_AGGREGATOR = new HikariDBConnectionAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    private static final DefaultVersionAggregator DEFAULT_VERSION_AGGREGATOR = new DefaultVersionAggregator();

    static {
        // Static initialisers run in text order, so this block runs after the aggregator fields
        // above are set. Registration comes last so the collector is complete when it is
        // registered.
        INSTANCE.addModelAggregator(HIKARI_DATA_SOURCE_AGGREGATOR);
        INSTANCE.addModelAggregator(HIKARI_DB_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(DEFAULT_VERSION_AGGREGATOR);
        INSTANCE.register();
    }

    @Override
    public void parseParameter(final Map<String, String> parameters) {
        // Only the connection aggregator reads configuration, and the threshold and pool-info
        // switch it parses are what the getters below return.
        HIKARI_DB_CONNECTION_AGGREGATOR.parseParameters(parameters);
    }

    @Override
    public String getCollectorName() {
        return "Hikari";
    }

    /**
     * Passes the pool's JDBC URL to the timing aggregator and the whole pool to the snapshot
     * aggregator.
     */
    public static void onStart(HikariPool pool) {
        HIKARI_DB_CONNECTION_AGGREGATOR.onStart(pool.config.getJdbcUrl());
        HIKARI_DATA_SOURCE_AGGREGATOR.onstart(pool);
    }

    public static void onThrowable(Throwable e) {
        HIKARI_DB_CONNECTION_AGGREGATOR.onThrowable(e);
        EXCEPTION_AGGREGATOR.onThrowable(e);
    }

    public static void onFinally() {
        HIKARI_DB_CONNECTION_AGGREGATOR.onFinally();
    }

    public static void setDriverVersion(String version) {
        DEFAULT_VERSION_AGGREGATOR.setVersion(version);
    }

    public int getTimeSpanThreshold(){
        return HIKARI_DB_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
    }

    public boolean isGetPoolInfo(){
        return HIKARI_DB_CONNECTION_AGGREGATOR.isGetPoolInfo();
    }

    public Integer getActiveCount() {
        return HIKARI_DB_CONNECTION_AGGREGATOR.getActiveCount();
    }

    public Integer getPoolingCount() {
        return HIKARI_DB_CONNECTION_AGGREGATOR.getPoolingCount();
    }

    public Integer getWaitThreadCount() {
        return HIKARI_DB_CONNECTION_AGGREGATOR.getWaitThreadCount();
    }

    public void setCounts(final int activeCount, final int poolingCount, final int waitThreadCount) {
        HIKARI_DB_CONNECTION_AGGREGATOR.setCounts(activeCount, poolingCount, waitThreadCount);
    }

    public void clearCounts() {
        HIKARI_DB_CONNECTION_AGGREGATOR.clearCounts();
    }

}
