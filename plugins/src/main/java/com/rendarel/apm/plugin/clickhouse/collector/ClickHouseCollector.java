/*
 * A singleton collector owns the SQL config and four aggregators, registered once in the static
 * initializer. Its static entry points route connection lifecycle, statement start, error and
 * finish events, and parameter updates to those aggregators. SQL strings are cut to the configured
 * size before they reach an aggregator, and negative connection ids are rejected. The
 * connection-level methods (onConnectionStart, onConnectionException, onConnectionEnd) and the
 * statement-level ones (onStart, onThrowable, onFinally) form two parallel start, error, end
 * sequences.
 */
package com.rendarel.apm.plugin.clickhouse.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

public class ClickHouseCollector extends Collector {
    /**
     * Shared instance whose isEnable() is checked by the trace and statement-start paths.
     */
    public static final ClickHouseCollector INSTANCE = new ClickHouseCollector();
    

    public static final SqlStatsConfig CONFIG = new SqlStatsConfig();

    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    public static final ClickHouseConnectionAggregator CLICKHOUSE_CONNECTION_AGGREGATOR = new ClickHouseConnectionAggregator();

    public static final JdbcStatsAggregator CLICKHOUSE_STATS_AGGREGATOR = new ClickHouseStatsAggregator();

    public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();
    static {
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.addModelAggregator(CLICKHOUSE_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(CLICKHOUSE_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }
    
    public static void setDriverVersion(String version)
    {
        VERSION_AGGREGATOR.setVersion(version);
    }
    
    public static void onConnectionCreated(int connectionId)
    {
        if (connectionId >= 0)
        {
            CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
        }
    }
    
    public static void onConnectionDestroyed(int connectionId)
    {
        if (connectionId >= 0)
        {
            CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
        }
    }
    
    /**
     * A negative id yields null, which makes ClickHouseUtils.onStatementStart skip statement
     * stats; callmethod is not used.
     */
    public static ConnectionStats onConnectionStart(int connectionId, String resource, String callmethod)
    {
        if (connectionId < 0)
        {
            return null;
        }
        return CLICKHOUSE_CONNECTION_AGGREGATOR.onConnectionStart(connectionId, resource);
    }
    
    public static void onConnectionException(Throwable th, String callmethod){
        // Truncation example: with a size of 6, "SELECT 1" becomes "SELECT".
        if (callmethod.length() > CONFIG.getSqlSize()){
            callmethod = callmethod.substring(0, CONFIG.getSqlSize());
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR.onError(callmethod);
        SQL_EXCEPTION_AGGREGATOR.onThrowable(th, callmethod);
    }
       
    /**
     * Negative counts are clamped to zero before the SQL is truncated and passed on with the
     * collector name "ClickHouse".
     */
    public static void onConnectionEnd(String callsql, int updatedRowCount, int readRowCount){
        if (updatedRowCount < 0)
        {
            // statement.getUpdateCount() maybe -1
            updatedRowCount = 0;
        }
        if (readRowCount < 0)
        {
            readRowCount = 0;
        } 
        if (callsql.length() > CONFIG.getSqlSize())
        {
            callsql = callsql.substring(0, CONFIG.getSqlSize());
        }
        CLICKHOUSE_CONNECTION_AGGREGATOR.onFinally(callsql, updatedRowCount, readRowCount, INSTANCE.getCollectorName());
    }
    
    /**
     * Returns null without recording when the collector is disabled or the SQL is blank; otherwise
     * the SQL is truncated like the others.
     */
    public static SqlStats onStart(String sql, Integer connectionId)
    {
        if (!INSTANCE.isEnable() || StringUtils.isBlank(sql))
        {
            return null;
        }
        if (sql.length() > CONFIG.getSqlSize())
        {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        return CLICKHOUSE_STATS_AGGREGATOR.onStart(sql, connectionId);
    }
    
    public static void onThrowable(Throwable th)
    {
       CLICKHOUSE_STATS_AGGREGATOR.onThrowable(th);
    }
    
    public static void onFinally(int updatedRowCount, int readRowCount)
    {
        // Passes the configured slow-SQL threshold along with the row counts.
        CLICKHOUSE_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount, CONFIG.getSlowSqlThreshold());
    }

    @Override
    public void parseParameter(Map<String, String> map)
    {
        // A null map is ignored here, leaving the current config unchanged.
        if (map == null)
        {
            return;
        }
        CLICKHOUSE_STATS_AGGREGATOR.parseParameters(map);
    }

    @Override
    public String getCollectorName(){
        return "ClickHouse";
    }
}
