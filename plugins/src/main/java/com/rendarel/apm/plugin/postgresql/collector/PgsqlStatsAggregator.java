/*
 * Copies the PostgreSQL-specific settings from collector parameters into the shared
 * PgsqlCollector.CONFIG.
 */
package com.rendarel.apm.plugin.postgresql.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class PgsqlStatsAggregator extends JdbcStatsAggregator {

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // A null map becomes an empty one, so the lookups below still run.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        Boolean parsePostgreOriginSql = (Boolean) ParameterParseUtil.getParameterValue(parameters, "parsePostgreOriginSql", Boolean.class);
        // Both setters run on every parse, even when a key is absent, taking whatever
        // getParameterValue returns for it.
        PgsqlCollector.CONFIG.setParseOriginSql(parsePostgreOriginSql);

        Integer sqlSize = (Integer) ParameterParseUtil.getParameterValue(parameters, "postgreSqlSize", Integer.class);
        PgsqlCollector.CONFIG.setSqlSize(sqlSize);
    }
}
