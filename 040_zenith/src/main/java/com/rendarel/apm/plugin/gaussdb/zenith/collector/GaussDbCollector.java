package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcConnectionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;

import java.util.Map;

/**
 * Single collector for the GaussDb plugin; its aggregators are registered once, when the class
 * first loads.
 */
public class GaussDbCollector extends Collector {

    public static final GaussDbCollector INSTANCE = new GaussDbCollector();
    public static final SqlStatsConfig CONFIG = new SqlStatsConfig();
    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();
    public static final JdbcConnectionAggregator GAUSS_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();
    public static final JdbcStatsAggregator GAUSS_STATS_AGGREGATOR = new GaussDbStatsAggregator();
    public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

    static {
        // Aggregators must be added before register() so the registered collector already holds
        // all four.
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.addModelAggregator(GAUSS_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(GAUSS_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void setDriverVersion(String v) {
        VERSION_AGGREGATOR.setVersion(v);
    }


    public static void onConnectionCreated(int connectionId) {
        // Negative ids are ignored, so they never create or destroy connection entries.
        if (connectionId >= 0) {
            GAUSS_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
        }
    }

    public static void onConnectionDestroyed(int connectionId) {
        if (connectionId >= 0) {
            GAUSS_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
        }
    }

    public static ConnectionStats onConnectionStart(int connectionId) {
        if (connectionId < 0) {
            return null;
        }
        return GAUSS_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
    }

    public static void onConnectionException(Throwable t, String sql) {
        // limit sql length
        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        GAUSS_CONNECTION_AGGREGATOR.onError(sql);
        SQL_EXCEPTION_AGGREGATOR.onThrowable(t, sql);
    }

    public static void onConnectionEnd(String sql, int updatedCount, int readRowCount) {
        // clamp negative counts to zero
        if (updatedCount < 0) {
            updatedCount = 0;
        }
        if (readRowCount < 0) {
            readRowCount = 0;
        }
        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        // The SQL is trimmed to the configured size so long statements share one statistics key
        // per prefix.
        GAUSS_CONNECTION_AGGREGATOR.onFinally(sql, updatedCount, readRowCount, "GaussDb");
    }

    public static SqlStats onStart(String sql) {
        // Returns null while disabled or for null SQL, so callers cannot rely on getting stats
        // back.
        if (!INSTANCE.isEnable() || sql == null) {
            return null;
        }
        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        return GAUSS_STATS_AGGREGATOR.onStart(sql);
    }

    public static void onThrowable(Throwable th) {
        GAUSS_STATS_AGGREGATOR.onThrowable(th);
    }
    public static void onFinally(int updatedRowCount, int readRowCount) {
        GAUSS_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return;
        }
        // Null parameters leave the current configuration untouched.
        GAUSS_STATS_AGGREGATOR.parseParameters(parameters);
    }

    @Override
    public String getCollectorName() {
        return "GaussDb";
    }
}
