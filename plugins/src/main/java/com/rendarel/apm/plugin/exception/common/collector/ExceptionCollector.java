/*
 * Records errors reported through logging calls. onError marks the current trace span as errored
 * and tags it, then adds the error to one shared stats aggregator keyed by exception type, class
 * name and log type. A thread-local flag lets only the first error on a thread be recorded until
 * clearContext removes the flag. The static block attaches both aggregators to the singleton and
 * registers it, so loading the class turns collection on. Static setters pass logging library
 * versions to the version aggregator, which reports them at harvest.
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.trace.ErrorType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.exception.common.CollectorNames;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import java.util.Map;

public class ExceptionCollector extends Collector 
{
	public static final ExceptionStatsAggregator EXCEPTION_STATS_AGGREGATOR = new ExceptionStatsAggregator();
	
	public static final LogVersionAggregator LOG_VERSION_AGGREGATOR = new LogVersionAggregator();

    public static final String COLLECTOR_NAME = CollectorNames.COLLECTOR_EXCEPTION;

    public static final ExceptionCollector INSTANCE = new ExceptionCollector();
    
    /**
     * Non-null once an error has been recorded on this thread. It stays set until clearContext,
     * and every later onError on the thread is dropped until then, including on pooled threads
     * that are reused.
     */
    private static ThreadLocal<Boolean> context = new ThreadLocal<Boolean>();
    
    /**
     * Static initializers run in textual order, so INSTANCE and both aggregators already exist
     * here. The aggregators are attached before register() is called.
     */
    static
    {
        INSTANCE.addModelAggregator(EXCEPTION_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(LOG_VERSION_AGGREGATOR);
        
        // register
        INSTANCE.register();
    }
    
    public static ExceptionCollector getInstance()
    {
        return INSTANCE;
    }

    /**
     * True only between a recorded error on this thread and the next clearContext.
     */
    public static boolean hasContext()
    {
    	Boolean contextFlag = context.get();
    	if(contextFlag != null){
    		return true;
    	}
    	return false;
    }
    
    /**
     * With no throwable, the exception type recorded becomes "NONE".
     */
    public static void onError(String className, String logType, Object value){
    	onError(className, logType, value, null);
    }
	public static void onError(String className, String logType, Object value, Throwable exception){
    	if (!INSTANCE.isEnable()) {
			return;
		}
    	
    	// A second error on the same thread is ignored, so each thread records at most one error
    	// per context.
    	Boolean contextFlag = context.get();
    	if(contextFlag != null){
    		return;
    	}
    	
    	
		// The key uses the throwable's fully qualified class name, for example
		// java.io.IOException, or "NONE" when there is none.
		String exceptionType = null;
		if (exception == null) {
			exceptionType = "NONE";
		} else {
			exceptionType = exception.getClass().getName();
		}
		
		// When filtering is on, the message is replaced before both the span tag and the stats see
		// it.
		if(AgentConfigManager.isFilterLogMessage()){
			value = filterMsg(value);
		}
		
		//在trace上增加异常错误的标记
		addTraceInfo(exceptionType, className, logType, value, exception);
		
		EXCEPTION_STATS_AGGREGATOR.onError(exceptionType, className, logType, value, exception);
		
		// The flag is set only after both recordings. If either one throws, the flag stays unset
		// and a later call on this thread can record again.
		context.set(Boolean.TRUE);
    }
	
    /**
     * Ignores its input and always returns the same fixed mask.
     */
    private static Object filterMsg(Object value) {
    	return "****";
	}

	/**
	 * Does nothing when there is no current span event. When logError is set the span itself is
	 * marked as errored; otherwise it only gets the hasError mark.
	 */
	private static void addTraceInfo(String exceptionType, String logName, String logType, Object value, Throwable exception) {
		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		if (spanEvent != null) {
			if(ExceptionConfig.isLogError()){
				spanEvent.setSpanError(true);
			}else{
				spanEvent.setHasError(true);
			}
			spanEvent.setErrorReasons(ErrorType.LOG_ERR.name());
			
			spanEvent.addTag("exceptionType", exceptionType);
			// String.valueOf joins value and message with a comma: "save failed" and "disk full"
			// give "save failed,disk full", and a throwable without a message gives "save
			// failed,null".
			if(exception != null){
				spanEvent.addTag("exceptionMsg", (String.valueOf(value) + "," + String.valueOf(exception.getMessage())));
			}else{
				spanEvent.addTag("exceptionMsg", String.valueOf(value));
			}
		}
	}
	
	/**
	 * Must run before this thread can record another error.
	 */
	public static void clearContext(){
		context.remove();
	}

    public String getCollectorName() {
        return COLLECTOR_NAME;
    }

    /**
     * Takes no parameters; exception settings are read in
     * ExceptionStatsAggregator.parseParameters.
     */
    public void parseParameter(Map<String, String> map) {
    }

    /**
     * 收集到log4j jar包的版本号
     *
     * @param version
     */
    public static void setLog4jVersion(final String version) {
        LOG_VERSION_AGGREGATOR.setLog4jVersion(version);
    }

    /**
     * 收集到log4j2 jar包的版本号
     *
     * @param version
     */
    public static void setLog4j2Version(final String version) {
        LOG_VERSION_AGGREGATOR.setLog4j2Version(version);
    }

    /**
     * 收集到commonLog jar包的版本号
     *
     * @param version
     */
    public static void setCommonLogVersion(final String version) {
        LOG_VERSION_AGGREGATOR.setCommonLogVersion(version);
    }

    /**
     * 收集到logBack jar包的版本号
     *
     * @param version
     */
    public static void setLogBackVersion(final String version) {
        LOG_VERSION_AGGREGATOR.setLogBackVersion(version);
    }

    /**
     * Each slf4j setter fills its own field in the version aggregator, and a later call overwrites
     * the earlier value.
     */
    public static void setSlf4jApiVersion(String version) {
        LOG_VERSION_AGGREGATOR.setSlf4jApiVersion(version);
    }

    public static void setSlf4j_jdk(String version) {
        LOG_VERSION_AGGREGATOR.setSlf4jJdk(version);
    }

    public static void setSlf4j_jcl(String version) {
        LOG_VERSION_AGGREGATOR.setSlf4jJcl(version);
    }

    public static void setSlf4j_simple(String version) {
        LOG_VERSION_AGGREGATOR.setSlf4jSimple(version);
    }

    public static void setSlf4j_log4j(String version) {
        LOG_VERSION_AGGREGATOR.setSlf4jLog4j(version);
    }
}
