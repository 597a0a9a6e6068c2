/*
 * Holds the PostgreSQL plugin's single collector and its four aggregators, and exposes static
 * hooks for driver version, connection lifecycle, statement timing and errors. The static block
 * attaches the aggregators to INSTANCE and then registers it. CONFIG is shared with PgsqlTrace and
 * PgsqlStatsAggregator. Its sqlSize caps the SQL text passed to the aggregators, and
 * parseParameter refreshes it from incoming parameters.
 */
package com.rendarel.apm.plugin.postgresql.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcConnectionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

public class PgsqlCollector extends Collector {

    public static final PgsqlCollector INSTANCE = new PgsqlCollector();

    public static final SqlStatsConfig CONFIG = new SqlStatsConfig();

    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    public static final JdbcConnectionAggregator PG_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();

    public static final JdbcStatsAggregator PGSQL_STATS_AGGREGATOR = new PgsqlStatsAggregator();

    public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

    static{
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.addModelAggregator(PG_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(PGSQL_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void setDriverVersion(String v){
        VERSION_AGGREGATOR.setVersion(v);
    }
    /**
     * Negative ids are ignored here and in the other connection hooks.
     */
    public static void onConnectionCreated(int connectionId){
        if(connectionId<0){
            return;
        }
        PG_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
    }

    public static void onConnectionDestroyed(int connectionId){
        if(connectionId<0){
            return;
        }
        PG_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
    }

    /**
     * Returns null for a negative id, and PgUtils then skips the statement stats.
     */
    public static ConnectionStats onConnectionStart(int connectionId,String sql){
        if(connectionId<0){
            return null;
        }
        return PG_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
    }

    /**
     * Truncates the SQL before recording it, so sql must be non-null. With sqlSize 100, a
     * 250-character statement is stored as its first 100 characters.
     */
    public static void onConnectionException(Throwable t,String sql){
        if(sql.length()>CONFIG.getSqlSize()){
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        PG_CONNECTION_AGGREGATOR.onError(sql);
        SQL_EXCEPTION_AGGREGATOR.onThrowable(t,sql);
    }

    /**
     * Negative counts, such as the -1 update count JDBC gives for a query, are set to 0 before the
     * connection aggregator sees them.
     */
    public static void onConnectionEnd(String sql,int updatedCount,int readRowCount){
        if(updatedCount<0){
            updatedCount = 0;
        }

        if(readRowCount<0){
            readRowCount=0;
        }

        if(sql.length()>CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }

        PG_CONNECTION_AGGREGATOR.onFinally(sql,updatedCount,readRowCount,"Postgresql");

    }

    /**
     * Returns null and records nothing when the collector is disabled or the SQL is blank.
     */
    public static SqlStats onStart(String sql, Integer connectionId){
        if(!INSTANCE.isEnable() || StringUtils.isBlank(sql)){
            return null;
        }
        if(sql.length()>CONFIG.getSqlSize()){
            sql = sql.substring(0,CONFIG.getSqlSize());
        }
        return PGSQL_STATS_AGGREGATOR.onStart(sql, connectionId);
    }

    public static void onThrowable(Throwable th){
        PGSQL_STATS_AGGREGATOR.onThrowable(th);
    }

    /**
     * Forwards the counts as given, together with the configured slow-SQL threshold.
     */
    public static void onFinally(int updatedRowCount,int readRowCount){
        PGSQL_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount, CONFIG.getSlowSqlThreshold());
    }


    @Override
    public void parseParameter(Map<String, String> parameters) {
        // A null map leaves CONFIG as it is. Otherwise the stats aggregator resets its fields.
        if(parameters==null){
            return ;
        }
        PGSQL_STATS_AGGREGATOR.parseParameters(parameters);
    }

    @Override
    public String getCollectorName() {
        // This is the same string that PgsqlTrace uses as the span component and that
        // onConnectionEnd passes to the connection aggregator.
        return "Postgresql";
    }
}
