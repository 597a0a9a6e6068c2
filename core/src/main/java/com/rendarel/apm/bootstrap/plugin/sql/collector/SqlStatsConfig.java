/*
 * Holds SQL plugin settings; most setters fall back to defaults on null or out-of-range input.
 * Shard table names are sorted shortest first when set, which fixes the order JdbcStatsAggregator
 * tries them in. The slow SQL threshold falls back to the global ConfigManager value when unset.
 * Body detail is forced on whenever agent-wide SQL result collection is enabled.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SqlStatsConfig {

    public static final int DEFAULT_ROWS_NUM = 100; //返回的行数

    public static final int DEFAULT_VALUE_SIZE = 999; //返回值的长度

    public static final int DEFAULT_SQL_SIZE = 2000; //sql语长度

    public static final int MAX_SQL_SIZE = 1024 * 4; // 4K

    private boolean parseOriginSql = false;
    private boolean bodyDetail = false;
    private int rowsNum = DEFAULT_ROWS_NUM;
    private int valueSize = DEFAULT_VALUE_SIZE;
    private List<String> shardTableNames = new ArrayList<String>();
    private int sqlSize = DEFAULT_SQL_SIZE;
    private Integer slowSqlThreshold = null;

    public void setBodyDetail(Boolean bodyDetail) {
        if (bodyDetail == null) {
            this.bodyDetail = false;
        } else {
            this.bodyDetail = bodyDetail;
        }
    }

    public void setRowsNum(Integer rowsNum) {
        // Null or negative input gives 100; zero is accepted.
        if (rowsNum == null || rowsNum < 0) {
            this.rowsNum = DEFAULT_ROWS_NUM;
        } else {
            this.rowsNum = rowsNum;
        }
    }

    public void setValueSize(Integer valueSize) {
        if (valueSize == null || valueSize < 0) {
            this.valueSize = DEFAULT_VALUE_SIZE;
        } else {
            this.valueSize = valueSize;
        }
    }

    public void setSqlSize(Integer sqlSize) {
        // Values above MAX_SQL_SIZE (4096) go back to the 2000 default instead of being clamped,
        // so 5000 becomes 2000.
        if (sqlSize == null || sqlSize < 0 || sqlSize > MAX_SQL_SIZE) {
            this.sqlSize = DEFAULT_SQL_SIZE;
        } else {
            this.sqlSize = sqlSize;
        }
    }

    public boolean isBodyDetail() {
        if (AgentConfigManager.isCollectSQLResult()) {
            return true;
        } else {
            return bodyDetail;
        }
    }

    public int getRowsNum() {
        return rowsNum;
    }

    /**
     * Unlike the Integer overload, this int setter stores the value without range checks.
     */
    public void setRowsNum(int rowsNum) {
        this.rowsNum = rowsNum;
    }

    public int getValueSize() {
        return valueSize;
    }

    /**
     * Unlike the Integer overload, this int setter stores the value without range checks.
     */
    public void setValueSize(int valueSize) {
        this.valueSize = valueSize;
    }

    public int getSqlSize() {
        return sqlSize;
    }

    public boolean isParseOriginSql() {
        return parseOriginSql;
    }

    public void setParseOriginSql(Boolean parseOriginSql) {
        if (parseOriginSql == null) {
            this.parseOriginSql = false;
        } else {
            this.parseOriginSql = parseOriginSql;
        }
    }

    public List<String> getShardTableNames() {
        return shardTableNames;
    }

    public void setShardTableNames(List<String> shardTableNames) {
        // A null list becomes an empty list. The given list is sorted in place and kept, not
        // copied.
        if (shardTableNames == null) {
            shardTableNames = new ArrayList<String>();
        }
        Collections.sort(shardTableNames, new ShardTableComparator());//按照长度排序
        this.shardTableNames = shardTableNames;
    }

    class ShardTableComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {

            // Orders by length only; names of equal length keep their relative order because
            // Collections.sort is stable.
            if (o1.length() > o2.length()) {
                return 1;
            } else if (o1.length() < o2.length()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public int getSlowSqlThreshold() {
        // Null means unset, so ConfigManager.getSlowSqlThreshold is consulted on each call.
        if (slowSqlThreshold == null) {
            return ConfigManager.getSlowSqlThreshold();
        } else {
            return slowSqlThreshold;
        }
    }

    public void setSlowSqlThreshold(Integer slowSqlThreshold) {
        if (slowSqlThreshold == null) {
            this.slowSqlThreshold = null;
        } else {
            // Values outside 100 to 20000 ms become 800; for example, 50 becomes 800, while 20000
            // stays.
            if (slowSqlThreshold > 20000 || slowSqlThreshold < 100) {//此种对时间大于100 小于20s的数据支持
                slowSqlThreshold = 800;
            }
            this.slowSqlThreshold = slowSqlThreshold;
        }
    }
}
