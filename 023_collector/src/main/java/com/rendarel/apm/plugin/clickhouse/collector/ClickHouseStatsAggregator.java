package com.rendarel.apm.plugin.clickhouse.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class ClickHouseStatsAggregator extends JdbcStatsAggregator {

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // A null map is replaced with an empty one, so the lookup below still runs.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        // The value read for "parseClickHouseOriginSql" goes into the shared CONFIG that
        // ClickHouseCollector uses.
        Boolean parseOriginSql = (Boolean) ParameterParseUtil.getParameterValue(parameters, "parseClickHouseOriginSql", Boolean.class);
        ClickHouseCollector.CONFIG.setParseOriginSql(parseOriginSql);
    }
}
