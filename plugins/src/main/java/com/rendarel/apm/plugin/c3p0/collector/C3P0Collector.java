/*
 * Gathers C3P0 pool monitoring behind one shared collector. A static initializer adds four
 * aggregators, for pool configuration, per-call connection stats, exceptions and driver version,
 * and then registers the instance. Interceptors call the static hooks in the order onStart, then
 * onThrowable on failure, then onFinally, and these forward to the connection aggregator. The
 * instance getters and setCounts delegate to that same aggregator, so the threshold, the pool-info
 * switch and the counts saved before a fetch are all held there and shared by every caller.
 */
package com.rendarel.apm.plugin.c3p0.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.AbstractPoolBackedDataSource;

import java.util.Map;

/**
 * C3P0采集控制类
 * 
 */
public class C3P0Collector extends Collector {

    /**
     * Static initializers run in textual order, so this instance exists before the aggregator
     * fields and the static block. The block must stay after those fields, or it would add nulls.
     */
    public static final C3P0Collector INSTANCE = new C3P0Collector();

    private static final C3P0DataSourceAggregator C3P0_DATA_SOURCE_AGGREGATOR = new C3P0DataSourceAggregator();
    
    private static final C3P0DBConnectionAggregator C3P0_DB_CONNECTION_AGGREGATOR = new C3P0DBConnectionAggregator();
    
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    
    
    private static final DefaultVersionAggregator DEFAULT_VERSION_AGGREGATOR = new DefaultVersionAggregator();


    static {
        INSTANCE.addModelAggregator(C3P0_DATA_SOURCE_AGGREGATOR);
        INSTANCE.addModelAggregator(C3P0_DB_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(DEFAULT_VERSION_AGGREGATOR);
        // Registration comes last, so the collector is registered with all four aggregators
        // already in place.
        INSTANCE.register();
    }
    

    /* (non-Javadoc)
     * @see com.rendarel.apm.bootstrap.collector.api.Collector#parseParameter()
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
        // Only the connection aggregator receives the parameters; the other three take no settings
        // here.
        C3P0_DB_CONNECTION_AGGREGATOR.parseParameters(parameters);
    }

    /**
     * dataSource must be non-null; only its JDBC URL is passed to the connection aggregator. A pool
     * made by DataSources.pooledDataSource names none: its calls are counted as "unknown".
     */
    public static void onStart(AbstractPoolBackedDataSource dataSource){
    	C3P0_DB_CONNECTION_AGGREGATOR.onStart(dataSource instanceof ComboPooledDataSource
    			? ((ComboPooledDataSource) dataSource).getJdbcUrl() : null);
    }
    
    /**
     * One throwable is counted twice: once as a failed call and once in the general exception
     * totals.
     */
    public static void onThrowable(Throwable t){
    	C3P0_DB_CONNECTION_AGGREGATOR.onThrowable(t);
    	EXCEPTION_AGGREGATOR.onThrowable(t);
    }
    
    public static void onFinally(){
    	C3P0_DB_CONNECTION_AGGREGATOR.onFinally();
    }
    
    public static void setDriverVersion(String driverVersion){
    	DEFAULT_VERSION_AGGREGATOR.setVersion(driverVersion);
    }
    
    public int getTimeSpanThreshold() {
    	return C3P0_DB_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
    }
    
    public boolean isGetPoolInfo() {
        return C3P0_DB_CONNECTION_AGGREGATOR.isGetPoolInfo();
    }

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.collector.api.Collector#getCollectorName()
	 */
	@Override
	public String getCollectorName() {
        return "C3P0";
	}
	
	public Integer getActiveCount(){
		return C3P0_DB_CONNECTION_AGGREGATOR.getActiveCount();
	}

    public Integer getPoolingCount() {
        return C3P0_DB_CONNECTION_AGGREGATOR.getPoolingCount();
    }

    public Integer getWaitThreadCount() {
        return C3P0_DB_CONNECTION_AGGREGATOR.getWaitThreadCount();
    }

    /**
     * GetConnectionInterceptor stores here the counts taken before a fetch and reads them back
     * when the fetch ends.
     */
    public void setCounts(int activeCount, int poolingCount, int waitThreadCount) {
        C3P0_DB_CONNECTION_AGGREGATOR.setCounts(activeCount, poolingCount, waitThreadCount);
        
    }

    public void clearCounts() {
        C3P0_DB_CONNECTION_AGGREGATOR.clearCounts();
    }
    
}
