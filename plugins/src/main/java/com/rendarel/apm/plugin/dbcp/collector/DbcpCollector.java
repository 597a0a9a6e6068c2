/*
 * Gathers DBCP monitoring into one registered collector: a single shared instance owns four
 * aggregators, and the static entry points the interceptors call forward each event to the
 * aggregator that keeps that data. Connection events go to the connection aggregator, throwables
 * go to both it and the exception aggregator, and the driver version goes to the version
 * aggregator. Pool counts are staged through the set methods, read back through the get methods
 * and dropped through clearCounts, and the connection interceptor sets them before it reads them.
 */
package com.rendarel.apm.plugin.dbcp.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;

import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;

public class DbcpCollector extends Collector {

    public static final DbcpCollector INSTANCE = new DbcpCollector();
    
    private static final DbcpDataSourceAggregator DBCP_DATA_SOURCE_AGGREGATOR = new DbcpDataSourceAggregator();
    private static final DbcpDBConnectionAggregator DBCP_DB_CONNECTION_AGGREGATOR = new DbcpDBConnectionAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    private static final DefaultVersionAggregator DEFAULT_VERSION_AGGREGATOR = new DefaultVersionAggregator();
    
    static {
    	// Static initializers run in textual order, so this block must stay below the aggregator
    	// fields; placed above them it would add null aggregators. register() is called only after
    	// all four are added.
    	INSTANCE.addModelAggregator(DBCP_DATA_SOURCE_AGGREGATOR);
    	INSTANCE.addModelAggregator(DBCP_DB_CONNECTION_AGGREGATOR);
    	INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
    	INSTANCE.addModelAggregator(DEFAULT_VERSION_AGGREGATOR);
    	INSTANCE.register();
    }
    
    @Override
    public void parseParameter(Map<String, String> parameters) {
    	// Only the connection aggregator is given the parameter map; the other three aggregators
    	// receive none.
    	DBCP_DB_CONNECTION_AGGREGATOR.parseParameters(parameters);
    }

    public static void onStart(BasicDataSource dataSource) {
    	DBCP_DB_CONNECTION_AGGREGATOR.onStart(dataSource.getUrl());
    }

    public static void onThrowable(Throwable t) {
    	// The same throwable goes to two aggregators, so a single failure is recorded by both.
    	DBCP_DB_CONNECTION_AGGREGATOR.onThrowable(t);
    	EXCEPTION_AGGREGATOR.onThrowable(t);
    }
    
    public static void onFinally() {
    	DBCP_DB_CONNECTION_AGGREGATOR.onFinally();
    }
    
    public static void setDriverVersion(String driverVersion){
    	DEFAULT_VERSION_AGGREGATOR.setVersion(driverVersion);
    }
    
    public int getTimeSpanThreshold() {
    	return DBCP_DB_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
	}
    
    public boolean isGetPoolInfo() {
    	return DBCP_DB_CONNECTION_AGGREGATOR.isGetPoolInfo();
	}
    
    @Override
    public String getCollectorName() {
        return "DBCP";
    }
    
    public Integer getActiveCount() {
    	return DBCP_DB_CONNECTION_AGGREGATOR.getActiveCount();
    }
    
    public Integer getPoolingCount() {
    	return DBCP_DB_CONNECTION_AGGREGATOR.getPoolingCount();
    }
    
    public void setActiveCount(int num) {
    	DBCP_DB_CONNECTION_AGGREGATOR.setActiveCount(num);
    }
    
    public void setPoolingCount(int num) {
    	DBCP_DB_CONNECTION_AGGREGATOR.setPoolingCount(num);
    }
    
    public void clearCounts() {
    	DBCP_DB_CONNECTION_AGGREGATOR.clearCounts();
    }
}
