/*
 * Overrides parameter parsing so the ClickHouse config takes its origin-SQL flag from
 * parseClickHouseOriginSql and its SQL size from clickHouseSqlSize.
 */
package com.rendarel.apm.plugin.clickhouse.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class ClickHouseStatsAggregator extends JdbcStatsAggregator
{
    
    @Override
    public void parseParameters(Map<String, String> mapParams)
    {
        // A null map is replaced by an empty one so the lookups below still run.
        if (null == mapParams)
        {
            mapParams = new HashMap<String, String>();
        }
        Boolean parseOriginSql = ParameterParseUtil.getParameterValue(mapParams, "parseClickHouseOriginSql", Boolean.class);
        ClickHouseCollector.CONFIG.setParseOriginSql(parseOriginSql);
        Integer sqlSize = ParameterParseUtil.getParameterValue(mapParams, "clickHouseSqlSize", Integer.class);
        ClickHouseCollector.CONFIG.setSqlSize(sqlSize);
    }
}
