/*
 * Holds the Oracle plugin's collector singleton, its shared SqlStatsConfig and four aggregators
 * for driver version, connection counts, statement statistics and SQL exceptions. A static block
 * attaches all four to INSTANCE and registers it when the class is first loaded, so every static
 * entry point works on the same aggregators. Connection events are dropped for negative ids, and
 * SQL text is cut to CONFIG's sqlSize before aggregation. Parameters from the collector framework
 * go to the statement aggregator, which writes them into CONFIG.
 */
package com.rendarel.apm.plugin.oracle.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcConnectionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.JdbcStatsAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStats;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlStatsConfig;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

public class OracleCollector extends Collector {

	public static final OracleCollector INSTANCE = new OracleCollector();

	public static final SqlStatsConfig CONFIG = new SqlStatsConfig();

	public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

	public static final JdbcConnectionAggregator ORACLE_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();

	/**
	 * Declared as the base type but built as OracleStatsAggregator, so parseParameters applies the
	 * Oracle-specific keys.
	 */
	public static final JdbcStatsAggregator ORACLE_STATS_AGGREGATOR = new OracleStatsAggregator();

	public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();

	static {
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
		INSTANCE.addModelAggregator(ORACLE_CONNECTION_AGGREGATOR);
		INSTANCE.addModelAggregator(ORACLE_STATS_AGGREGATOR);
		INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
		INSTANCE.register();
	}

	public static void setDriverVersion(String v) {
		VERSION_AGGREGATOR.setVersion(v);
	}

	public static void onConnectionCreated(int connectionId) {
		if (connectionId >= 0) {
			ORACLE_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
		}
	}

	public static void onConnectionDestroyed(int connectionId) {
		if (connectionId >= 0) {
			ORACLE_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
		}
	}

	/**
	 * A null result tells OracleUtils.onStatementStart not to start statement stats.
	 */
	public static ConnectionStats onConnectionStart(int connectionId, String sql) {
		if (connectionId < 0) {
			return null;
		}
		return ORACLE_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
	}

	public static void onConnectionException(Throwable t, String sql) {
		// Truncation example: with sqlSize 100, a 250-character statement is reported as its first
		// 100 characters to both the connection and exception aggregators.
		if (sql.length() > CONFIG.getSqlSize()) {
			sql = sql.substring(0, CONFIG.getSqlSize());
		}
		ORACLE_CONNECTION_AGGREGATOR.onError(sql);
		SQL_EXCEPTION_AGGREGATOR.onThrowable(t, sql);
	}

	public static void onConnectionEnd(String sql, int updatedCount, int readRowCount) {
		// Negative counts are clamped to zero before they reach the connection aggregator, for
		// example -1 becomes 0. OracleCollector.onFinally below passes its counts on unchanged.
		if (updatedCount < 0) {
			updatedCount = 0;
		}
		if (readRowCount < 0) {
			readRowCount = 0;
		}
		if (sql.length() > CONFIG.getSqlSize()) {
			sql = sql.substring(0, CONFIG.getSqlSize());
		}
		ORACLE_CONNECTION_AGGREGATOR.onFinally(sql, updatedCount, readRowCount, "Oracle");
	}

	public static SqlStats onStart(String sql, Integer connectionId) {
		// Blank SQL or a disabled collector returns null, and nothing is counted.
		if (!INSTANCE.isEnable() || StringUtils.isBlank(sql)) {
			return null;
		}

		if (sql.length() > CONFIG.getSqlSize()) {
			sql = sql.substring(0, CONFIG.getSqlSize());
		}
		return ORACLE_STATS_AGGREGATOR.onStart(sql, connectionId);
	}

	public static void onThrowable(Throwable th) {
		ORACLE_STATS_AGGREGATOR.onThrowable(th);
	}

	public static void onFinally(int updatedRowCount, int readRowCount) {
		ORACLE_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount, CONFIG.getSlowSqlThreshold());
	}

	@Override
	public void parseParameter(Map<String, String> parameters) {
		if (parameters == null) {
			return;
		}
		ORACLE_STATS_AGGREGATOR.parseParameters(parameters);
	}

	@Override
	public String getCollectorName() {
		return "Oracle";
	}

}
