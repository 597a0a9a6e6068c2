package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the parseGaussOriginSql switch to the standard JDBC stats parameters.
 */
public class GaussDbStatsAggregator extends JdbcStatsAggregator {

    @Override
    public void parseParameters(Map<String, String> parameters) {
        if (parameters == null) {
            // A null map is read as empty, so the option falls back to the parser's default
            // instead of failing.
            parameters = new HashMap<String, String>();
        }
        // parseGaussOriginSql
        Boolean parseGaussOriginSql = (Boolean) ParameterParseUtil.getParameterValue(parameters, "parseGaussOriginSql", Boolean.class);
        // Controls whether traces also carry the originSql tag.
        GaussDbCollector.CONFIG.setParseOriginSql(parseGaussOriginSql);
    }
}
