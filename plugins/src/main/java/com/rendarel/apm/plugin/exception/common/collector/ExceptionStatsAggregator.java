/*
 * Keeps one ExceptionStats per distinct triple of exception type, class name and log type, looked
 * up through the keyed storage of the base class. Each error stores the current trace id if none
 * is held yet, then updates the count and the first-message sample. parseParameters writes the
 * static ExceptionConfig flags that ExceptionCollector reads when it marks spans.
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ExceptionStatsAggregator  extends MultiPrimaryKeyAggregator<ExceptionStats>
{
	/**
	 * The three key tags. Their order must match the arguments to getValue in onError and the
	 * count in primaryKeyLength.
	 */
	static String tag_exceptionType = "exceptionType";
	static String tag_className = "className";
	static String tag_logType = "logType";
	
	public static final String tag_count = "count";
	public static final String tag_message = "message";
	public static final String tag_stackTrace = "stackTrace";
	
    @Override
    protected Class<ExceptionStats> getValueType() {
        return ExceptionStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must equal the number of tags in primaryKey().
        return 3;
    }

    public void onError(String exceptionType, String className, String logType, Object value, Throwable exception) {
        if (!isEnable) {
            return;
        }
        
        // Arguments are passed in the primaryKey() order: type, then class name, then log type.
        ExceptionStats stats = getValue(exceptionType, className, logType);
        stats.setErrorTraceId(TraceCollector.getTraceId());
        stats.onLog(value, exception);
    }


    @Override
    public String getName() {
        return "exception";
    }
    
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
    	// Adds no derived rows and returns null.
    	return null;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
    	// With no parameters the defaults are logError true and logPrintTrace false. If a lookup
    	// yields null, ExceptionConfig falls back to the same defaults.
    	if(parameters == null){
    		ExceptionConfig.setLogError(true);
    		ExceptionConfig.setLogPrintTrace(false);
    	}else{
    		Boolean logError = (Boolean)ParameterParseUtil.getParameterValue(parameters, "logError", Boolean.class);
    		ExceptionConfig.setLogError(logError);
    		ExceptionConfig.setLogPrintTrace((Boolean)ParameterParseUtil.getParameterValue(parameters, "logPrintTrace", Boolean.class));
    	}
    	
    }

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(tag_exceptionType, tag_className, tag_logType);
	}
}
