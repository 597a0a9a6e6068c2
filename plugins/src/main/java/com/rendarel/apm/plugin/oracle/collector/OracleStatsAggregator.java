/*
 * Reads the keys parseOracleOriginSql and oracleSqlSize from the collector parameters and writes
 * them into OracleCollector.CONFIG. OracleTrace and OracleCollector read that config for SQL
 * truncation and for the originSql tag.
 */
package com.rendarel.apm.plugin.oracle.collector;

import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * JDBC Statement类级别的采集逻辑.
 *
 */
public class OracleStatsAggregator extends JdbcStatsAggregator{


  public OracleStatsAggregator() {
    super();
  }

  @Override
  public void parseParameters(Map<String, String> parameters) {
    // A null map is replaced by an empty one, so both lookups still run and both config setters
    // are still called.
    if (parameters == null) {
      parameters = new HashMap<String, String>();
    }
    Boolean parsePostgreOriginSql = (Boolean)ParameterParseUtil.getParameterValue(parameters, "parseOracleOriginSql", Boolean.class);
    OracleCollector.CONFIG.setParseOriginSql(parsePostgreOriginSql);
    Integer sqlSize = (Integer) ParameterParseUtil.getParameterValue(parameters, "oracleSqlSize", Integer.class);
    OracleCollector.CONFIG.setSqlSize(sqlSize);

  }
}
