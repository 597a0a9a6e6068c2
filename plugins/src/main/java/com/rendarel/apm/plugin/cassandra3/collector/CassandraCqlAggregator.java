/*
 * Keeps per-statement statistics keyed by CQL text through the same context-map cycle as the other
 * aggregators: onStartAsync opens the map, incrementQueryCountAsync adds fetched rows,
 * onErrorAsync counts a failure and onFinallyAsync records elapsed time. After each harvest it
 * sums all collected rows into one total row. Its parameters switch original-CQL parsing for the
 * whole plugin through CassandraStatsConfig.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.cassandra3.CassandraContext;
import com.rendarel.apm.plugin.cassandra3.CassandraStatsConfig;
import com.rendarel.apm.plugin.cassandra3.CollectorNames;
import com.rendarel.apm.plugin.cassandra3.stats.CassandraCqlStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cassandra Cql语句的监控
 *
 */
public class CassandraCqlAggregator extends SinglePrimaryKeyAggregator<CassandraCqlStats> {

	private static final String CQL = "cql";

	private static final String CASSANDRA_PARSE_ORIGINAL_CQL = "CassandraParseOriginalCql";

	@Override
	public void parseParameters(Map<String, String> parameters) {
		// A missing parameter leaves the flag as it was rather than resetting it to false.
		Boolean isParseOriginalCql = ParameterParseUtil.getBoolean(parameters, CASSANDRA_PARSE_ORIGINAL_CQL);
		if (isParseOriginalCql != null) {
			CassandraStatsConfig.setParseOriginalCql(isParseOriginalCql);
		}
	}

    public void incrementQueryCountAsync(Map<String, Object> context, long count) {
        if (!isEnable) {
            return;
        }
        // The count is added to the statement's row total only when onStartAsync found a stats
        // entry for this call.
        CassandraCqlStats stats = (CassandraCqlStats) context.get(CassandraContext.STATS);
        if (stats != null) {
            stats.incrementQueryRowCount(count);
        }
    }

	public Map<String, Object> onStartAsync(String cql) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (!isEnable) {
			return map;
		}
		CassandraCqlStats stats = getValue(cql);
		if (stats != null) {
			map.put(CassandraContext.START_TIME, (Long) stats.onStart());
			map.put(CassandraContext.STATS, stats);
		}

		return map;
	}

	public Map<String, Object> onErrorAsync(Map<String, Object> context, String traceId) {
		if (!isEnable) {
			return context;
		}
		CassandraCqlStats stats = (CassandraCqlStats) context.get(CassandraContext.STATS);
		if (stats != null) {
			stats.onError(traceId);
		}
		return context;
	}

	public void onFinallyAsync(Map<String, Object> context, String traceId) {
		if (!isEnable) {
			return;
		}
		Long startTime = (Long) context.get(CassandraContext.START_TIME);
		CassandraCqlStats stats = (CassandraCqlStats) context.get(CassandraContext.STATS);
		if (stats != null && startTime != null) {
			// Elapsed time is System.nanoTime minus the stored start; a true result marks the call
			// slow and keeps this trace id.
			if (stats.onFinally(System.nanoTime() - startTime.longValue())) {
				stats.setSlowTraceId(traceId);
			}
		}
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		Map<String, List<MonitorDataRow>> res = new HashMap<>();

		List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
		long totalInvokeCount = 0;
		long totalQueryCount = 0;
		long totalErrorCount = 0;
		long totalTotalTime = 0;

		// Null or empty input still yields a total row with every sum at zero.
		if (collected != null && !collected.isEmpty()) {
			for (MonitorDataRow row : collected) {
				// Each column must hold a Long or the cast throws; a missing column counts as
				// zero.
				Long invokeCount = (Long) row.get("invokeCount");
				Long queryCount = (Long) row.get(CassandraContext.QUERY_ROW_COUNT);
				Long errorCount = (Long) row.get("errorCount");
				Long totalTime = (Long) row.get("totalTime");

				if (invokeCount == null) {
					invokeCount = 0L;
				}
				if (queryCount == null) {
					queryCount = 0L;
				}
				if (errorCount == null) {
					errorCount = 0L;
				}
				if (totalTime == null) {
					totalTime = 0L;
				}

				// E.g. rows with invokeCount 3 and 2, errorCount 1 and none, totalTime 50 and 30
				// give totals 5, 1 and 80.
				totalInvokeCount += invokeCount;
				totalQueryCount += queryCount;
				totalErrorCount += errorCount;
				totalTotalTime += totalTime;
			}
		}

		MonitorDataRow totalRow = new MonitorDataRow();
		totalRow.put("invokeCount", totalInvokeCount);
		totalRow.put(CassandraContext.QUERY_ROW_COUNT, totalQueryCount);
		totalRow.put("errorCount", totalErrorCount);
		totalRow.put("totalTime", totalTotalTime);

		totalRowList.add(totalRow);
		// The single summed row is returned under the key "total".
		res.put("total", totalRowList);
		return res;
	}

	@Override
	protected Class<CassandraCqlStats> getValueType() {
		return CassandraCqlStats.class;
	}

	/**
	 * Rows are keyed by the column "cql", the statement text passed to onStartAsync.
	 */
	@Override
	protected String primaryKey() {
		return CQL;
	}

	@Override
	public String getName() {
		return CollectorNames.CASSANDRA_CQL;
	}

}
