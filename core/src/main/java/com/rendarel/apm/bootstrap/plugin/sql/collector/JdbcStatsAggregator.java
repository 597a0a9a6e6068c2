/*
 * Aggregates SQL timing, row counts and errors per statement. The key is the MyBatis id when the
 * thread's map has one for the SQL text; otherwise it is the parsed SQL with shard table names
 * folded together. onStart picks the SqlStats, stores it and its start time in the context map,
 * and sets SqlIdThreadLocal. onThrowable marks the outer statement as failed, and onFinally feeds
 * the elapsed nanoseconds back. The map tracks the outer statement plus one nested statement, so
 * each onStart must be paired with an onFinally in nesting order.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.SqlParserUtil;
import com.rendarel.apm.bootstrap.utils.Util;

import java.util.List;
import java.util.Map;

public class JdbcStatsAggregator extends SinglePrimaryKeyAggregator<SqlStats> {

    /**
     * These are context-map keys; the keys ending in "2" hold a statement started while another
     * one is still open.
     */
    private static String tag_stats = "stats";
    private static String tag_start = "start";
    private static String tag_error = "error";
    private static String tag_stats2 = "stats2";
    private static String tag_start2 = "start2";

    @Override
    public String getName() {
        return "sql";
    }


    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    @Override
    protected String primaryKey() {
        return "sqlId";
    }

    @Override
    protected Class<SqlStats> getValueType() {
        return SqlStats.class;
    }

    @Override
    protected void setPrimaryKey(MonitorDataRow row, String key) {
        // If the row already carries sqlString, the key is already the id and is stored as is.
        // Otherwise the key is SQL text, so its MD5 goes in "sql" and the text goes in
        // "sqlString".
        if (row.get("sqlString") != null) {
            row.put("sql", key); //如果已经有 sqlString 则id已经有
        } else {
            row.put("sql", Util.getMD5String(key));
            row.put("sqlString", key);
        }
    }

    public SqlStats onStart(String sql, Integer connectionId) {
        Map<String, String> mybatisIdMap = MybatisIdThreadLocal.THREAD_LOCAL.get();
        String mybatisId = null;
        String sqlString = null;
        SqlStats stats = null;
        if (mybatisIdMap != null) {
            mybatisId = mybatisIdMap.get(sql);
        }
        // The MyBatis id replaces the SQL text as the key, and the latest raw SQL is stored on the
        // stats so it can still be reported.
        if (mybatisId != null) {
            stats = getValue(mybatisId);
            stats.sqlString.set(sql);
            SqlIdThreadLocal.THREAD_LOCAL.set(mybatisId);
        } else {
            sqlString = SqlParserUtil.parse(sql);
            //处理分表表名
            List<String> shardTableNames = MysqlCollector.CONFIG.getShardTableNames();
            if (shardTableNames.size() > 0) {
                sqlString = getShardTableSql(sqlString, shardTableNames);
            }
            stats = getValue(sqlString);
            // This thread-local holds the MD5 of the normalized SQL, which matches the "sql" value
            // that setPrimaryKey writes for text keys.
            SqlIdThreadLocal.THREAD_LOCAL.set(Util.getMD5String(sqlString));
        }

        if (stats != null) {
            long startTime = stats.onStart();
            Map<String, Object> map = getContextMap();

            //支持一个sql中调用另一个sql
            if (map.get(tag_stats) == null) {
                map.put(tag_stats, stats);
                map.put(tag_start, Long.valueOf(startTime));
            } else {
                map.put(tag_stats2, stats);
                map.put(tag_start2, Long.valueOf(startTime));
            }
        }
        if (connectionId != null) {
            stats.setLastDBName(Helper.CONNECTION_TARGET_MAP.getResource(connectionId));
        }
        return stats;
    }

    /*将 from/update/delete 后以分表名开头的表名替换为分表名本身*/
    private String getShardTableSql(String sql, List<String> shardTableNames) {
        // The SQL is split on single spaces and rebuilt. After "from", "update" or "delete" (in
        // any case), a next token that starts with a shard name is replaced by that name and
        // skipped. Names are tried in list order, which SqlStatsConfig sorts shortest first.
        // Example: with ["order_"], "select * from order_03 where id=1" becomes "select * from
        // order_ where id=1".
        boolean match = false;
        for (String shardTableName : shardTableNames) { //这里不严谨存在匹配不上的情况
            String[] sqlArray = sql.split(" ");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sqlArray.length; i++) {
                String sqlEle = sqlArray[i];

                if (i == 0) {
                    sb.append(sqlEle);
                } else {
                    sb.append(" ").append(sqlEle);
                }

                if ((sqlEle.equalsIgnoreCase("from") || sqlEle.equalsIgnoreCase("update") || sqlEle.equalsIgnoreCase("delete"))
                        && i + 1 < sqlArray.length) {

                    String toChange = sqlArray[i + 1];
                    if (toChange.startsWith(shardTableName)) {
                        sb.append(" ").append(shardTableName);
                        i++;
                        match = true;
                    }
                }
            }
            if (match) {
                return sb.toString();
            }
        }
        return sql;

    }

    public void onThrowable(Throwable th) {
        Map<String, Object> map = getContextMap();
        // Only the outer statement's stats records the error, even while a nested statement is
        // open.
        SqlStats stat = getContextValue(map, tag_stats);
        if (stat != null) {
            map.put(tag_error, Boolean.valueOf(true));
            stat.onThrowable(th);
        }

    }

    public void onFinally(int updatedRowCount, int readRowCount, int slowSqlRequestThreshold) {
        // Negative row counts are recorded as zero.
        if (updatedRowCount < 0) {
            updatedRowCount = 0;
        }
        if (readRowCount < 0) {
            readRowCount = 0;
        }

        Map<String, Object> map = getContextMap();
        // With no nested entry, the outer statement finishes and clearThreadLocal runs. Otherwise
        // only the nested entry finishes and is removed, which leaves the outer one for its own
        // onFinally call.
        if (map.get(tag_stats2) == null) {
            SqlStats stat = getContextValue(map, tag_stats);
            Long t = getContextValue(map, tag_start);
            if (stat != null) {
                stat.onFinally((System.nanoTime() - t), updatedRowCount, readRowCount, slowSqlRequestThreshold);
            }
            clearThreadLocal();
        } else {
            SqlStats stat = getContextValue(map, tag_stats2);
            Long t = getContextValue(map, tag_start2);
            if (stat != null) {
                stat.onFinally((System.nanoTime() - t), updatedRowCount, readRowCount, slowSqlRequestThreshold);
            }
            map.remove(tag_stats2);
            map.remove(tag_start2);
        }
        // SqlIdThreadLocal is reset after either branch.
        SqlIdThreadLocal.THREAD_LOCAL.set(null);
    }

}
