package com.rendarel.apm.plugin.postgresql.collector;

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
 * Single collector for PostgreSQL JDBC metrics; the static hooks below feed its shared
 * aggregators.
 */
public class PgsqlCollector extends Collector {

    public static final PgsqlCollector INSTANCE = new PgsqlCollector();

    public static final SqlStatsConfig CONFIG = new SqlStatsConfig();

    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    public static final JdbcConnectionAggregator PG_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();

    public static final JdbcStatsAggregator PGSQL_STATS_AGGREGATOR = new PgsqlStatsAggregator();

    public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

    static {

        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

        INSTANCE.addModelAggregator(PG_CONNECTION_AGGREGATOR);

        INSTANCE.addModelAggregator(PGSQL_STATS_AGGREGATOR);

        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);

        INSTANCE.register();
    }

    public static void setDriverVersion(String v) {
        VERSION_AGGREGATOR.setVersion(v);
    }

    /**
     * Negative connection ids are ignored, so only ids of zero or more reach the connection
     * aggregator.
     */
    public static void onConnectionCreated(int connectionId) {
        if (connectionId >= 0) {
            PG_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
        }

    }

    public static void onConnectionDestroyed(int connectionId) {
        if (connectionId >= 0) {
            PG_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
        }
    }

    /**
     * Returns null for a negative id, so callers must accept a null ConnectionStats.
     */
    public static ConnectionStats onConnectionStart(int connectionId, String sql) {
        if (connectionId < 0) {
            return null;
        }

        return PG_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
    }

    /**
     * The SQL is cut to CONFIG.getSqlSize() characters before it reaches either aggregator; a null
     * sql throws here.
     */
    public static void onConnectionException(Throwable t, String sql) {

        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }

        PG_CONNECTION_AGGREGATOR.onError(sql);

        SQL_EXCEPTION_AGGREGATOR.onThrowable(t, sql);
    }

    /**
     * Negative counts are clamped to zero and the SQL is truncated as in onConnectionException
     * before recording.
     */
    public static void onConnectionEnd(String sql, int updatedCount, int readRowCount) {
        if (updatedCount < 0) {
            updatedCount = 0;
        }

        if (readRowCount < 0) {
            readRowCount = 0;
        }

        if (sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }

        PG_CONNECTION_AGGREGATOR.onFinally(sql, updatedCount, readRowCount, INSTANCE.getCollectorName());

    }

    @Override
    public String getCollectorName() {
        return "Postgresql";
    }

    /**
     * Returns null when the collector is disabled or sql is null; otherwise SQL longer than the
     * configured size is truncated first, e.g. size 10 keeps only the first 10 characters.
     */
    public static SqlStats onStart(String sql) {

        if (INSTANCE.isEnable() && sql != null) {
            if (sql.length() > CONFIG.getSqlSize()) {
                sql = sql.substring(0, CONFIG.getSqlSize());
            }

            return PGSQL_STATS_AGGREGATOR.onStart(sql);
        }
        return null;
    }

    public static void onThrowable(Throwable th) {
        PGSQL_STATS_AGGREGATOR.onThrowable(th);
    }

    public static void onFinally(int updatedRowCount, int readRowCount) {
        PGSQL_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return;
        }

        PGSQL_STATS_AGGREGATOR.parseParameters(parameters);
    }
}
