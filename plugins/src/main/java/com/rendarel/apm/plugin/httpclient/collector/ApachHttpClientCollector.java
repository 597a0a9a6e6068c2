/*
 * Holds one shared collector named ApacheHttpClient that owns the pool-level and per-route
 * aggregators. The collector is registered once, when the class is first loaded.
 */
package com.rendarel.apm.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;

import java.util.Map;

public class ApachHttpClientCollector extends Collector {
	public static final ApachHttpClientCollector INSTANCE = new ApachHttpClientCollector();

	private static final ConnectionPoolAggregator CONNECTION_POOL_AGGREGATOR = new ConnectionPoolAggregator();
	private static final ConnectionPoolRouteAggregator CONNECTION_POOL_ROUTE_AGGREGATOR = new ConnectionPoolRouteAggregator();
    
	static{
		// This static block sits below the field declarations, so both aggregators already exist
		// when they are added. register is called only after both aggregators are attached.
		INSTANCE.addModelAggregator(CONNECTION_POOL_AGGREGATOR);
		INSTANCE.addModelAggregator(CONNECTION_POOL_ROUTE_AGGREGATOR);
		INSTANCE.register();
	}
	
	@Override
	public String getCollectorName() {
		return "ApacheHttpClient";
	}

	@Override
	public void parseParameter(Map<String, String> params) {
	}

}
