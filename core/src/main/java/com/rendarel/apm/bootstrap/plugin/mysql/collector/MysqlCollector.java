/*
 * Static entry points for MySQL instrumentation that pass driver events to four aggregators added
 * to a single collector instance: driver version, per-connection statistics, per-statement
 * statistics and SQL exceptions. Connection-level calls run through onConnectionStart,
 * onConnectionException and onConnectionEnd, and statement-level calls through onStart,
 * onThrowable and onFinally. The two groups share state only through those aggregators. SQL text
 * is cut to CONFIG.getSqlSize() before it is handed on, and parseParameter gives both statistics
 * aggregators one set of five latency bounds.
 */
package com.rendarel.apm.bootstrap.plugin.mysql.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcConnectionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * mysql采集器，采集mysql监控指标
 *
 */
public class MysqlCollector extends Collector {
    /**
     * 单例对象
     */
    public static final MysqlCollector INSTANCE = new MysqlCollector();
    /**
     * Shared settings read here and in MysqlTrace, and filled from parameters by
     * MysqlStatsAggregator.
     */
    public static final SqlStatsConfig CONFIG = new SqlStatsConfig();
    public static final DefaultVersionAggregator INFO_AGGREGATOR = new DefaultVersionAggregator();
    public static final JdbcConnectionAggregator MYSQL_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();
    public static final MysqlStatsAggregator MYSQL_STATS_AGGREGATOR = new MysqlStatsAggregator();
    public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

    static {
        // All four aggregators are added before INSTANCE.register() runs; the static fields above
        // are already set because Java initializes statics in textual order.
        INSTANCE.addModelAggregator(INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(MYSQL_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(MYSQL_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    private final int[] ranges = {10, 100, 200, 1000, 10000};
    
    public static void setDriverVersion(String v) {
        INFO_AGGREGATOR.setVersion(v);
    }
    
    public static void onConnectionCreated(Integer connectionId) {
        // Null and negative ids are dropped here because the connection aggregator uses the id as
        // an array index.
        if (connectionId == null || connectionId < 0) {
            return;
        }
        MYSQL_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
    }
    
    public static void onConnectionDestoyed(Integer connectionId) {
        if (connectionId == null || connectionId < 0) {
            return;
        }
        MYSQL_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
    }
    
    /**
     * The sql argument is not used; a null or negative id is handled inside the aggregator, which
     * still stores a start time.
     */
    public static ConnectionStats onConnectionStart(Integer connectionId, String sql) {
        return MYSQL_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
    }
    
    public static void onConnectionException(Throwable t, String sql) {
        // Example: with a SQL size of 100, a 250-character statement is cut to its first 100
        // characters before it reaches either aggregator.
        if (sql != null && sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        MYSQL_CONNECTION_AGGREGATOR.onError(sql);
        SQL_EXCEPTION_AGGREGATOR.onThrowable(t, sql);
    }
    
    public static void onConnectionEnd(String sql, int updatedCount, int readRowCount) {
        // Negative counts, such as -1, are stored as 0 so they cannot lower the running row
        // totals.
        if (updatedCount < 0) {
            updatedCount = 0;
        }
        if (readRowCount < 0) {
            readRowCount = 0;
        }
        if (sql != null && sql.length() > CONFIG.getSqlSize()) {
            sql = sql.substring(0, CONFIG.getSqlSize());
        }
        MYSQL_CONNECTION_AGGREGATOR.onFinally(sql, updatedCount, readRowCount, "Mysql");
    }
    
    /**
     * 调用采集器的onStart()方法.
     * 
     * @param sql
     *        sql语句
     * @param connectionId
     *        连接id
     * @return SQL统计对象，采集器未启用或sql为空时返回null
     */
    public static SqlStats onStart(String sql, Integer connectionId) {
        // Returns null without touching the aggregator when the collector is disabled or sql is
        // blank, so callers must accept null.
        if (INSTANCE.isEnable() && !StringUtils.isBlank(sql)) {
            if (sql.length() > CONFIG.getSqlSize()) {
                sql = sql.substring(0, CONFIG.getSqlSize());
            }
            return MYSQL_STATS_AGGREGATOR.onStart(sql, connectionId);
        } else {
            return null;
        }
    }
    
    /**
     * 调用采集器的onThrowable()方法.
     * 
     * @param th
     *        异常
     */
    public static void onThrowable(Throwable th) {
        MYSQL_STATS_AGGREGATOR.onThrowable(th);
    }
    
    /**
     * 调用采集器的onFinally()方法.
     * 
     * @param updatedRowCount
     *        更新记录行
     * @param readRowCount
     *        读取记录行
     */
    public static void onFinally(int updatedRowCount, int readRowCount) {
        // The slow-SQL threshold is read on every call, so a later parameter change applies from
        // the next statement on.
        MYSQL_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount, CONFIG.getSlowSqlThreshold());
    }
    
    /**
     * 解析参数.
     * 
     * @param parameters
     *        输入参数
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        int[] range = (int[]) ParameterParseUtil.getParameterValue(parameters, "sqlRange", int[].class);
        // A missing value or any length other than five falls back to the defaults {10, 100, 200,
        // 1000, 10000}; both aggregators always receive the same array.
        if (range == null || range.length != 5) {
            MYSQL_STATS_AGGREGATOR.setRanges(ranges);
            MYSQL_CONNECTION_AGGREGATOR.setRanges(ranges);
        } else {
            MYSQL_STATS_AGGREGATOR.setRanges(range);
            MYSQL_CONNECTION_AGGREGATOR.setRanges(range);
        }
    }
    
    @Override
    public String getCollectorName() {
        return "Mysql";
    }
}
