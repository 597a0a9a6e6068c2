/*
 * Reads three GaussDB settings from the parameter map: original-SQL parsing, maximum SQL length
 * and slow-SQL threshold. It stores them in GaussDbCollector.CONFIG, which the collector reads
 * when cutting SQL and finishing statements.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class GaussDbStatsAggregator extends JdbcStatsAggregator {

	@Override
	public void parseParameters(Map<String, String> parameters) {
		// An empty map replaces null, so all three lookups and setters still run.
		if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
		Boolean parseGaussOriginSql = (Boolean) ParameterParseUtil.getParameterValue(parameters,"parseGaussOriginSql", Boolean.class);
		GaussDbCollector.CONFIG.setParseOriginSql(parseGaussOriginSql);
		Integer sqlSize = (Integer) ParameterParseUtil.getParameterValue(parameters, "gaussSqlSize", Integer.class);
		GaussDbCollector.CONFIG.setSqlSize(sqlSize);
		Integer slowSqlThreshold = (Integer) ParameterParseUtil.getParameterValue(parameters, "slowSqlThreshold",Integer.class);
		GaussDbCollector.CONFIG.setSlowSqlThreshold(slowSqlThreshold);	
	}
}
