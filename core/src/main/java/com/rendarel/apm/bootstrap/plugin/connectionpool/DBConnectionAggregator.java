/*
 * Times a connection section per data-source key, keeping per-thread state between calls. onStart
 * fetches the stats entry for the key, then stores that entry and its start time in thread-locals.
 * onThrowable and onFinally, on the same thread, report the error and elapsed time to that entry,
 * and onFinally then clears the stored state. Separate thread-locals hold active, pooling and
 * waiting counts, set by setCounts and reset by clearCounts. Subclasses supply the parameter names
 * read for the threshold and pool-info settings.
 */
package com.rendarel.apm.bootstrap.plugin.connectionpool;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Map;

public abstract class DBConnectionAggregator extends SinglePrimaryKeyAggregator<DBConnectionStats>{
	
	
    /**
     * Stats entry captured by onStart and read by onThrowable and onFinally on the same thread.
     */
    private final ThreadLocal<DBConnectionStats> statsLocal = new ThreadLocal<DBConnectionStats>();
    
    /**
     * onFinally subtracts this from System.nanoTime(), so stats.onStart is expected to return a
     * value on that clock.
     */
    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    private final ThreadLocal<Integer> activeCountLocal = new ThreadLocal<Integer>();
    
    private final ThreadLocal<Integer> poolingCountLocal = new ThreadLocal<Integer>();
    
    private final ThreadLocal<Integer> waitingThreadCountLocal = new ThreadLocal<Integer>();

    private static final String URL = "url";
    
    /**
     * Keeps 1 unless parseParameters finds a value; this class only stores it and exposes it
     * through the getter.
     */
    private int timeSpanThreshold = 1;
    
    private boolean getPoolInfo = false;

    
    @Override
  	public void parseParameters(final Map<String, String> parameters) {
    	Integer timeSpanThreshold = ParameterParseUtil.getInteger(parameters, getTimeSpanThresholdFieldName());
    	Boolean getPoolInfo = ParameterParseUtil.getBoolean(parameters, getPoolInfoFieldName());
    	// A null result leaves the current field unchanged, so keys that are missing keep the
    	// defaults or earlier values.
    	if (timeSpanThreshold != null)
    		this.timeSpanThreshold = timeSpanThreshold;
    	if (getPoolInfo != null)
    		this.getPoolInfo = getPoolInfo;
  	}
    

    public void onStart(String dataSource) {
        if(!isEnable) {
            return;
        }
        if (dataSource == null) {
        	// All calls with a null data source share the single "unknown" entry.
        	dataSource = "unknown";
        }

        DBConnectionStats stats = getValue(dataSource);
        
        long startTime = stats.onStart();
        
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    public void onThrowable(final Throwable t) {
        if(!isEnable) {
            return;
        }
        
        DBConnectionStats stats = statsLocal.get();
        if (stats != null) {
        	stats.onThrowable(t);
        }
    }

    public void onFinally() {
        if(!isEnable) {
            return;
        }

        DBConnectionStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        // Nothing is recorded without a prior onStart on this thread. For example, start 1000 and
        // end 4500 records 3500.
        if (stats != null && startTime != null) {
	        Long endTime = System.nanoTime();
	        stats.onFinally(endTime - startTime);
	        // Clearing means a repeated onFinally, or a later onThrowable on a reused thread, is
	        // ignored instead of reaching this entry.
	        statsLocal.set(null);
	        startTimeLocal.set(null);
        }
    }

	public int getTimeSpanThreshold() {
		return timeSpanThreshold;
	}
	
	public boolean isGetPoolInfo() {
		return getPoolInfo;
	}

	@Override
	protected Class<DBConnectionStats> getValueType() {
		return DBConnectionStats.class;
	}

	@Override
	protected String primaryKey() {
		return URL;
	}
	
	@Override
	public String getName() {
		return CollectorNames.CONNECTION;
	}
	
	public abstract String getTimeSpanThresholdFieldName();
	
	public abstract String getPoolInfoFieldName();
	

    public Integer getActiveCount() {
    	return activeCountLocal.get();
    }

    public Integer getPoolingCount() {
    	return poolingCountLocal.get();
    }

    public Integer getWaitThreadCount() {
    	return waitingThreadCountLocal.get();
    }
    

    public void setActiveCount(final int num) {
    	activeCountLocal.set(num);
    }
    

    public void setPoolingCount(final int num) {
    	poolingCountLocal.set(num);
    }
    

    public void setWaitingThreadCount(final int num) {
    	waitingThreadCountLocal.set(num);
    }
    
    
    /**
     * Sets all three per-thread counts together, so the getters on this thread see one consistent
     * snapshot.
     */
    public void setCounts(final int activeCount, final int poolingCount, final int waitThreadCount) {
    	activeCountLocal.set(activeCount);
    	poolingCountLocal.set(poolingCount);
    	waitingThreadCountLocal.set(waitThreadCount);
    }
    
    
    /**
     * After this the getters return null, just as they do before any count is set on the thread.
     */
    public void clearCounts() {
    	activeCountLocal.set(null);
    	poolingCountLocal.set(null);
    	waitingThreadCountLocal.set(null);
    }

}
