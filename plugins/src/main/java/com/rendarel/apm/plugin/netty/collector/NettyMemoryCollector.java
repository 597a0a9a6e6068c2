/*
 * Keeps a single collector named "Netty" that owns a memory aggregator and an exception aggregator
 * and registers itself when the class is initialized. Its static methods let the interceptor route
 * Netty's counter, limit and thrown exceptions into those aggregators.
 */
package com.rendarel.apm.plugin.netty.collector;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class NettyMemoryCollector extends Collector {
	
	public final static String NETTY = "Netty";

	public static final NettyMemoryCollector INSTANCE = new NettyMemoryCollector();
	
	private static final NettyMemoryAggregator NETTY_MEMORY_AGGREGATOR = new NettyMemoryAggregator();
	
	private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

	static{
		// Static fields initialize in textual order, so INSTANCE and both aggregators must be
		// declared above this block or it would add nulls.
		INSTANCE.addModelAggregator(NETTY_MEMORY_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.register();
	}
	
    public static NettyMemoryCollector getInstance() {
        return INSTANCE;
    }	
	
	/**
	 * No parameters are used; the collector needs no configuration.
	 */
	@Override
	public void parseParameter(Map<String, String> parameters) {
		
	}

	@Override
	public String getCollectorName() {
		return NETTY;
	}
	
	/**
	 * Swaps in the caller's counter object itself, so later rows follow its changes without
	 * further calls, and tags the trace with "Netty" on every call.
	 */
	public static void setDirectMemoryCounter(AtomicLong counter, long directMemoryLimit){
		//add module tag for trace
		CollectorManager.addTag(NETTY);
		
		NETTY_MEMORY_AGGREGATOR.setDirectMemoryCounter(counter);
		NETTY_MEMORY_AGGREGATOR.setDirectMemoryLimit(directMemoryLimit);
	}
	
	public static void onThrowable(Throwable t) {
		EXCEPTION_AGGREGATOR.onThrowable(t);
	}
	
}
