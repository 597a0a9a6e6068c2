package com.rendarel.apm.plugin.clickhouse.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;

import java.util.Map;

/**
 * Holds the ClickHouse collector's aggregators in static fields so that plugin hooks can reach
 * them without holding an instance.
 */
public class ClickHouseCollector extends Collector {

    public final static ClickHouseCollector INSTANCE = new ClickHouseCollector();

    public final static SqlStatsConfig CONFIG = new SqlStatsConfig();
    public final static DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();
    public final static ClickHouseConnectionAggregator CLICKHOUSE_CONNECTION_AGGREGATOR = new ClickHouseConnectionAggregator();
    public final static JdbcStatsAggregator CLICKHOUSE_STATS_AGGREGATOR = new ClickHouseStatsAggregator();

    public final static SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

    static {
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.addModelAggregator(CLICKHOUSE_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(CLICKHOUSE_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void setDriverVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    public static void onConnectionCreated(int hashCode) {
        // A negative code is skipped, so no connection record is kept for it.
        if (hashCode < 0) {
            return;
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionCreated(hashCode);
    }

    public static void onConnectionDestroyed(int hashCode) {
        if (hashCode < 0) {
            return;
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionDestoyed(hashCode);
    }

    public static ConnectionStats onConnectionStart(int code, String clusterUrls, String sql) {
        // A negative code gives null, so callers must accept a null ConnectionStats.
        if (code < 0) {
            return null;
        }
        return CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionStart(code, clusterUrls);
    }

    public static void onConnectionException(Throwable throwable, String sql) {
        // The SQL is cut to CONFIG.getSqlSize() characters before it is recorded, so a
        // 5000-character query with a limit of 1000 keeps its first 1000. A null sql throws here.
        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR.onError(sql);
        SQL_EXCEPTION_AGGREGATOR.onThrowable(throwable, sql);
    }

    public static void onConnectionEnd(String sql, int updatedRowCount, int readRowCount) {
        // Negative row counts are clamped to zero before they reach the connection aggregator.
        if (updatedRowCount < 0) {
            updatedRowCount = 0;
        }
        if (readRowCount < 0) {
            readRowCount = 0;
        }
        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR
                .onFinally(sql, updatedRowCount, readRowCount, "ClickHouse");
    }

    /**
     * This returns null when the collector is disabled or sql is null; otherwise the SQL is
     * truncated like the others before it goes to the stats aggregator.
     */
    public static SqlStats onStart(String sql) {
        SqlStats stats = null;
        if (INSTANCE.isEnable()) {
            if (sql != null) {
                if (sql.length() > CONFIG.getSqlSize()) {
                    sql = sql.substring(0, CONFIG.getSqlSize());
                }
                stats = CLICKHOUSE_STATS_AGGREGATOR.onStart(sql);
            }
        }
        return stats;
    }

    public static void onThrowable(Throwable throwable) {
        CLICKHOUSE_STATS_AGGREGATOR.onThrowable(throwable);
    }

    public static void onFinally(int updatedRowCount, int readRowCount) {
        CLICKHOUSE_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // A null map is ignored, so the current settings are kept.
        if (null == parameters) {
            return;
        }
        CLICKHOUSE_STATS_AGGREGATOR.parseParameters(parameters);
    }

    @Override
    public String getCollectorName() {
        return "ClickHouse";
    }
}
