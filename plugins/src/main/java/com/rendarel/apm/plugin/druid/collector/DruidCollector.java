/*
 * Collects Druid connection-pool metrics through one shared INSTANCE that gets four aggregators
 * when the class is first initialized. The interceptors reach those aggregators only through this
 * class. The static onStart, onThrowable and onFinally calls forward pool events to the connection
 * aggregator, and onThrowable also goes to the exception aggregator. The instance methods store,
 * read and clear a snapshot of pool counts in the connection aggregator. GetConnectionInterceptor
 * fills that snapshot before a connection is fetched and reads and clears it afterwards.
 */
package com.rendarel.apm.plugin.druid.collector;

import com.alibaba.druid.pool.DruidDataSource;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;

import java.util.Map;

public class DruidCollector extends Collector {

	/**
	 * 采集器实例
	 */
	public static final DruidCollector INSTANCE = new DruidCollector();

	/**
	 * druid的指标汇总器，用于druid的指标性能获取
	 */
	private static final DruidDataSourceAggregator DRUID_DATA_SOURCE_AGGREGATOR = new DruidDataSourceAggregator();

	/**
	 * 数据库连接的指标汇总器，主要用于连接池的相关指标
	 */
	private static final DruidDBConnectionAggregator DRUID_DB_CONNECTION_AGGREGATOR = new DruidDBConnectionAggregator();

	/**
	 * 异常汇总器，主要用于异常调用栈的汇总
	 */
	private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

	/**
	 * druid版本信息获取汇总器
	 */
	private static final DefaultVersionAggregator DEFAULT_VERSION_AGGREGATOR = new DefaultVersionAggregator();

	static {
		// Static fields initialize in textual order before this block runs, so INSTANCE and all
		// four aggregators already exist. register() is called only after every aggregator has
		// been added.
		INSTANCE.addModelAggregator(DRUID_DATA_SOURCE_AGGREGATOR);
		INSTANCE.addModelAggregator(DRUID_DB_CONNECTION_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.addModelAggregator(DEFAULT_VERSION_AGGREGATOR);
		INSTANCE.register();
	}

	/**
	 * 设置数据库连接汇总器的参数
	 * @param parameters
	 */
	@Override
	public void parseParameter(Map<String, String> parameters) {
		// Only the connection aggregator receives the parameters. getTimeSpanThreshold and
		// isGetPoolInfo below read from that same aggregator.
		DRUID_DB_CONNECTION_AGGREGATOR.parseParameters(parameters);
	}

	public static void onStart(DruidDataSource dataSource) {
		// Passes on only the raw JDBC URL of the data source, not the data source itself.
		DRUID_DB_CONNECTION_AGGREGATOR.onStart(dataSource.getRawJdbcUrl());
	}

	public static void onThrowable(Throwable t) {
		// The same throwable goes to both the connection aggregator and the exception aggregator.
		DRUID_DB_CONNECTION_AGGREGATOR.onThrowable(t);
		EXCEPTION_AGGREGATOR.onThrowable(t);
	}

	public static void onFinally() {
		DRUID_DB_CONNECTION_AGGREGATOR.onFinally();
	}

	public static void setDriverVersion(String driverVersion) {
		// GetConnectionInterceptor's constructor supplies this value from the protection domain of
		// the Druid jar.
		DEFAULT_VERSION_AGGREGATOR.setVersion(driverVersion);
	}

	/**
	 * 获取druid database连接的时间阈值
	 * @return
	 */
	public int getTimeSpanThreshold() {
		return DRUID_DB_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
	}

	public boolean isGetPoolInfo() {
		return DRUID_DB_CONNECTION_AGGREGATOR.isGetPoolInfo();
	}

	@Override
	public String getCollectorName() {
		return "Druid";
	}

	/**
	 * Returns an Integer, not an int. GetConnectionInterceptor treats a null from any of the three
	 * count getters as having no saved snapshot.
	 */
	public Integer getActiveCount() {
		return DRUID_DB_CONNECTION_AGGREGATOR.getActiveCount();
	}

	public Integer getPoolingCount() {
		return DRUID_DB_CONNECTION_AGGREGATOR.getPoolingCount();
	}

	public Integer getWaitThreadCount() {
		return DRUID_DB_CONNECTION_AGGREGATOR.getWaitThreadCount();
	}

	/**
	 * Called by GetConnectionInterceptor.onStart before the connection fetch. clearCounts discards
	 * the snapshot once onFinally has read it.
	 */
	public void setCounts(int activeCount, int poolingCount, int waitThreadCount) {
		DRUID_DB_CONNECTION_AGGREGATOR.setCounts(activeCount, poolingCount,
				waitThreadCount);
	}

	public void clearCounts() {
		DRUID_DB_CONNECTION_AGGREGATOR.clearCounts();
	}

}
