/*
 * Reads statement-tracing options from a parameter map into the shared MysqlCollector.CONFIG,
 * while the statement statistics themselves come from JdbcStatsAggregator.
 */
package com.rendarel.apm.bootstrap.plugin.mysql.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL指标采集 采集方法响应时间、调用次数的keyvalue
 */
public class MysqlStatsAggregator extends JdbcStatsAggregator {
    
    /**
     * 解析参数.
     * 
     * @param parameters
     *        输入参数
     */
    @Override
    public void parseParameters(Map<String, String> parameters) {
        // A null map becomes empty, so every lookup below still runs and each setter receives
        // whatever getParameterValue returns for an absent key.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        Boolean bodyDetail = (Boolean) ParameterParseUtil.getParameterValue(parameters, "bodyDetail", Boolean.class);
        MysqlCollector.CONFIG.setBodyDetail(bodyDetail);
        Boolean parseOriginSql = (Boolean) ParameterParseUtil.getParameterValue(parameters, "parseOriginSql", Boolean.class);
        MysqlCollector.CONFIG.setParseOriginSql(parseOriginSql);
        Integer rowsNum = (Integer) ParameterParseUtil.getParameterValue(parameters, "rowsNum", Integer.class);
        MysqlCollector.CONFIG.setRowsNum(rowsNum);
        Integer valueSize = (Integer) ParameterParseUtil.getParameterValue(parameters, "valueSize", Integer.class);
        MysqlCollector.CONFIG.setValueSize(valueSize);
        // The key is "mysqlSize", not "sqlSize"; its value becomes the length to which
        // MysqlCollector and MysqlTrace cut SQL text.
        Integer sqlSize = (Integer) ParameterParseUtil.getParameterValue(parameters, "mysqlSize", Integer.class);
        MysqlCollector.CONFIG.setSqlSize(sqlSize);
        // Read as a list, with the extra class argument giving String as the element type.
        List shardTableNames = (List) ParameterParseUtil.getParameterValue(parameters, "shardTableName", List.class, String.class);
        MysqlCollector.CONFIG.setShardTableNames(shardTableNames);
        // MysqlCollector.onFinally passes this threshold into the statistics for each statement.
        Integer slowSqlThreshold = (Integer) ParameterParseUtil.getParameterValue(parameters, "slowSqlThreshold", Integer.class);
        MysqlCollector.CONFIG.setSlowSqlThreshold(slowSqlThreshold);
    }
}
