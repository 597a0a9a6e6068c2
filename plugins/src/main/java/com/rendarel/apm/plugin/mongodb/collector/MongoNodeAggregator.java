/*
 * Keeps per-server statistics keyed by server address and times one operation per thread. onStart
 * looks up the stats for an address, records the server type and the start value returned by those
 * stats, and keeps both in thread-locals. onError and onFinally then act on whatever onStart left
 * for the current thread, so the calls must pair on the same thread. Each hook returns at once
 * while the aggregator is disabled.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.stats.MongoNodeStats;
import com.mongodb.connection.ServerType;

import java.util.Map;

public class MongoNodeAggregator extends SinglePrimaryKeyAggregator<MongoNodeStats> {

	protected Class<MongoNodeStats> getValueType() {
		return MongoNodeStats.class;
	}

	public static final String SERVER_ADDRESS = "serverAddr";

	/**
	 * Holds the start value from stats.onStart() for the current thread; it is null when no
	 * operation is open.
	 */
	private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

	private final ThreadLocal<MongoNodeStats> statsLocal = new ThreadLocal<MongoNodeStats>();

	public String getName() {
		return "serverNode";
	}

	protected String primaryKey() {
		return SERVER_ADDRESS;
	}

	public void parseParameters(Map<String, String> parameters) {
		
	}

	public void onStart(String serverAddr, ServerType serverType) {
		if (isEnable == false) {
			return;
		}

		MongoNodeStats stats = getValue(serverAddr);
		stats.setType(serverType);
		long startTime = stats.onStart();

		statsLocal.set(stats);
		startTimeLocal.set(startTime);
	}

	public void onError(String errorTraceId) {
		if (isEnable == false) {
			return;
		}

		MongoNodeStats stats = statsLocal.get();

		if (stats != null) {
			stats.onError(errorTraceId);
		}
	}

	public void onFinally() {
		if (isEnable == false) {
			return;
		}

		DefaultServerNodeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			Long timeUsed = System.nanoTime() - startTime;

			// When stats.onFinally(timeUsed) returns true, the current trace id is stored on this
			// node's stats as its slow trace.
			if (stats.onFinally(timeUsed)) {
				stats.setSlowTraceId(TraceCollector.getTraceId());
			}
		}

		// Clearing both values ends the pairing, so a later onError or onFinally on this thread
		// without a new onStart does nothing.
		statsLocal.set(null);
		startTimeLocal.set(null);
	}

}
