/*
 * Times connection work per host: onStartAsync returns a map with the start time and that host's
 * stats entry, and the caller passes those two values back to onErrorAsync and onFinallyAsync. It
 * also holds a time-span threshold read from parameters.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.cassandra3.CassandraContext;
import com.rendarel.apm.plugin.cassandra3.CollectorNames;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Cassandra 连接的监控
 *
 */
public class CassandraConnectionAggregator extends SinglePrimaryKeyAggregator<CassandraStats> {

	/**
	 * Starts at 1 and changes only when its parameter is present; an absent parameter keeps the
	 * last value.
	 */
	private int timeSpanThreshold = 1;

	private static final String TIME_SPAN_THRESHOLD = "CassandraConnectionTimeSpanThreshold";

	@Override
	public void parseParameters(Map<String, String> parameters) {
		Integer curTimeSpanThreshold = ParameterParseUtil.getInteger(parameters, TIME_SPAN_THRESHOLD);
		if (curTimeSpanThreshold != null) {
			this.timeSpanThreshold = curTimeSpanThreshold;
		}
	}

	public Map<String, Object> onStartAsync(String host) {
		Map<String, Object> map = new HashMap<>();
		if (!isEnable) {
			return map;
		}
		CassandraStats stats = getValue(host);
		// When disabled or no entry exists the map is empty, so the caller gets null stats and the
		// later steps do nothing.
		if (stats != null) {
			map.put(CassandraContext.START_TIME, (Long) stats.onStart());
			map.put(CassandraContext.STATS, stats);
		}
		return map;
	}

	public void onErrorAsync(CassandraStats stats, String traceId) {
		if (!isEnable) {
			return;
		}
		if (stats != null) {
			stats.onError(traceId);
		}
	}

	public void onFinallyAsync(Long startTime, CassandraStats stats, String traceId) {
		if (!isEnable) {
			return;
		}
		if (stats != null && startTime != null) {
			Long timeUsed = Long.valueOf(System.nanoTime() - startTime.longValue());
			// Elapsed nanoseconds go to the stats entry; a true result marks the call slow and
			// stores the trace id.
			if (stats.onFinally(timeUsed.longValue())) {
				stats.setSlowTraceId(traceId);
			}
		}
	}

	public int getTimeSpanThreshold() {
		return this.timeSpanThreshold;
	}

	@Override
	protected Class<CassandraStats> getValueType() {
		return CassandraStats.class;
	}

	@Override
	public String getName() {
		return CollectorNames.CASSANDRA_CONNECTION;
	}

	@Override
	protected String primaryKey() {
		return CassandraContext.HOST;
	}
}
