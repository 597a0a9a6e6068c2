/*
 * Collects GaussDB JDBC metrics through one shared singleton. The static block adds four
 * aggregators to INSTANCE and registers it: driver version, connection, statement stats and SQL
 * exceptions. Static entry points take connection and statement events, drop negative connection
 * ids, clamp negative row counts, cut SQL to the configured size, and pass the data to the
 * matching aggregator. Settings live in the shared CONFIG, which the stats aggregator fills from
 * parseParameter.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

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

public class GaussDbCollector extends Collector {
	public static final GaussDbCollector INSTANCE = new GaussDbCollector();


	/**
	 * Shared settings: GaussDbStatsAggregator writes them, and the methods here read the SQL size
	 * and slow-SQL threshold on every call.
	 */
	public static final SqlStatsConfig CONFIG = new SqlStatsConfig();
	public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();
	public static final JdbcConnectionAggregator GAUSS_CONNECTION_AGGREGATOR = new JdbcConnectionAggregator();
	public static final JdbcStatsAggregator GAUSS_STATS_AGGREGATOR = new GaussDbStatsAggregator();
	public static final SqlExceptionAggregator SQL_EXCEPTION_AGGREGATOR = new SqlExceptionAggregator();


	static {
		// 注册数据聚合器
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
		INSTANCE.addModelAggregator(GAUSS_CONNECTION_AGGREGATOR);
		INSTANCE.addModelAggregator(GAUSS_STATS_AGGREGATOR);
		INSTANCE.addModelAggregator(SQL_EXCEPTION_AGGREGATOR);
		// 注册收集器
		INSTANCE.register();
	}
	/**
	 * 设置当前数据库驱动版本
	 * @param v
	 */
	public static void setDriverVersion(String v){
		VERSION_AGGREGATOR.setVersion(v);
	}
	/**
	 * 创建连接
	 * 
	 * @param connectionId
	 */
	public static void onConnectionCreated(int connectionId) {
		// Negative ids are ignored, so no connection event is recorded for them.
		if (connectionId >= 0) {
			GAUSS_CONNECTION_AGGREGATOR.onConnectionCreated(connectionId);
		}

	}

	/**
	 * 销毁连接
	 * 
	 * @param connectionId
	 */
	public static void onConnectionDestroyed(int connectionId) {
		if (connectionId >= 0) {
			GAUSS_CONNECTION_AGGREGATOR.onConnectionDestoyed(connectionId);
		}
	}

	/**
	 * 启动连接
	 * 
	 * @param connectionId
	 * @return
	 */
	public static ConnectionStats onConnectionStart(int connectionId) {
		// A negative id yields null rather than stats, so callers must handle a null result.
		if (connectionId < 0) {
			return null;
		}
		return GAUSS_CONNECTION_AGGREGATOR.onConnectionStart(connectionId);
	}

	/**
	 * 在连接的过程中抛出错误时收集的数据
	 * 
	 * @param throwable
	 * @param sql
	 */
	public static void onConnectionException(Throwable throwable, String sql) {
		// With a size of 100, a 250-character statement keeps characters 0 to 99, and both
		// aggregators get the same cut text.
		if (sql.length() > CONFIG.getSqlSize()) {
			sql = sql.substring(0, CONFIG.getSqlSize());
		}
		GAUSS_CONNECTION_AGGREGATOR.onError(sql);
		SQL_EXCEPTION_AGGREGATOR.onThrowable(throwable, sql);
	}

	/**
	 * 正常结束连接
	 * 
	 * @param sql
	 * @param updatedCount
	 * @param readRowCount
	 */
	public static void onConnectionEnd(String sql, int updatedCount, int readRowCount) {
		// Negative counts are recorded as 0; for example, -1 becomes 0.
		if (updatedCount < 0) {
			updatedCount = 0;
		}
		if (readRowCount < 0) {
			readRowCount = 0;
		}
		if (sql.length() > CONFIG.getSqlSize()) {
			sql = sql.substring(0, CONFIG.getSqlSize());
		}
		// This label matches the name returned by getCollectorName.
		GAUSS_CONNECTION_AGGREGATOR.onFinally(sql, updatedCount, readRowCount, "GaussDb");
	}

	public static SqlStats onStart(String sql, Integer connectionId) {
		
		// The enabled and blank checks run before truncation, so disabled collection or blank SQL
		// never reaches the aggregator.
		if (INSTANCE.isEnable() && !StringUtils.isBlank(sql)) {
			if (sql.length() > CONFIG.getSqlSize()) {
				sql = sql.substring(0, CONFIG.getSqlSize());
			}
			return GAUSS_STATS_AGGREGATOR.onStart(sql, connectionId);
		} else {
			return null; //  if(null == sqlModel) 用于判断数据采集是否启用
		}

	}

	public static void onThrowable(Throwable th) {
		GAUSS_STATS_AGGREGATOR.onThrowable(th);
	}

	public static void onFinally(int updatedRowCount, int readRowCount) {
		// Unlike onStart, this method does not check isEnable, and the slow threshold is read at
		// call time.
		GAUSS_STATS_AGGREGATOR.onFinally(updatedRowCount, readRowCount, CONFIG.getSlowSqlThreshold());
	}


	@Override
	public void parseParameter(Map<String, String> parameters) {
		// A null map leaves CONFIG as it is.
		if (parameters == null) {
			return;
		}
		GAUSS_STATS_AGGREGATOR.parseParameters(parameters);
		
	}

	@Override
	public String getCollectorName() {
		return "GaussDb";
	}

}
