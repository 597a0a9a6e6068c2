/*
 * Aggregates consume statistics per client id and consumer group, using thread-locals to hold the
 * current consume. onStart fetches the stats for the key pair and stores them along with the start
 * time. The increment and error methods update that thread's stats, and onFinally times the
 * consume, keeps the trace id of a slow consume and clears the locals. afterHarvest folds every
 * harvested row into one "total" row whose keys are renamed for consume, so that invokeCount
 * becomes consumeInvokeCount.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqConsumeStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RocketMqClientIdConsumeAggregator extends MultiPrimaryKeyAggregator<RocketMqConsumeStats> {

	private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

	private final ThreadLocal<RocketMqConsumeStats> statsLocal = new ThreadLocal<RocketMqConsumeStats>();

	public void incrementConsumedMsgCount(int consumedMsgCount) {
		if (!this.isEnable) {
			return;
		}
		RocketMqConsumeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			stats.incrementConsumedMsgCount(consumedMsgCount);
		}
	}

	public void incrementConsumedBytesCount(int consumeBytes) {
		if (!this.isEnable) {
			return;
		}
		RocketMqConsumeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			stats.incrementConsumedBytesCount(consumeBytes);
		}
	}

	public void incrementReconsumeTimes(int reconsumeTimes) {
		if (!this.isEnable) {
			return;
		}
		RocketMqConsumeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			stats.incrementReconsumeTimes(reconsumeTimes);
		}
	}

	public void onStart(String clientId, String consumerGroup) {
		if (!this.isEnable) {
			return;
		}
		// getValue is keyed by the pair in the same order as primaryKey: clientId first, then
		// group.
		RocketMqConsumeStats stats = getValue(new String[] { clientId, consumerGroup });
		stats.setClientId(clientId);
		// onStart returns the start time that onFinally later subtracts from System.nanoTime().
		long startTime = stats.onStart();

		statsLocal.set(stats);
		startTimeLocal.set(startTime);
	}

	public void onError(String spanId) {
		if (!this.isEnable) {
			return;
		}

		RocketMqConsumeStats stats = statsLocal.get();

		if (stats != null) {
			stats.onError(spanId);
		}
	}

	public void onFinally() {
		if (!this.isEnable) {
			return;
		}

		RocketMqConsumeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		// A finally call without a matching onStart on this thread records nothing, but it still
		// clears the locals.
		if (stats != null && startTime != null) {
			long endTime = System.nanoTime();
			long timeUsed = endTime - startTime;
			boolean isSlow = stats.onFinally(timeUsed);
			if (isSlow) {
				stats.setSlowTraceId(TraceCollector.getTraceId());
			}
		}

		statsLocal.remove();
		startTimeLocal.remove();
	}

	/**
	 * Rows for all client/group keys are added together, so the result holds a single row however
	 * many keys were harvested. A null or empty list yields a row of zeros.
	 */
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> origMonitorDatas) {
		Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
		// 主动消息归拢为MonitorDataRow
		List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
		long totalInvokeCount = 0;
		long totalConsumedMsgCount = 0;
		long totalConsumedBytes = 0;
		long totalErrorCount = 0;
		long totalTotalTime = 0;
		long totalReconsumeTimes = 0;
		long totalOffsetDiff = 0;
		if (origMonitorDatas != null && !origMonitorDatas.isEmpty()) {
			for (MonitorDataRow monitorDataRow : origMonitorDatas) {
				long invokeCount = RocketMqUtils.getLongValElseZero(monitorDataRow, "invokeCount");
				long consumedMsgCount = RocketMqUtils.getLongValElseZero(monitorDataRow, "consumedMsgCount");
				long consumedBytes = RocketMqUtils.getLongValElseZero(monitorDataRow, "consumedBytes");
				long errorCount = RocketMqUtils.getLongValElseZero(monitorDataRow, "errorCount");
				long totalTime = RocketMqUtils.getLongValElseZero(monitorDataRow, "totalTime");
				long reconsumeTimes = RocketMqUtils.getLongValElseZero(monitorDataRow, "reconsumeTimes");
				long offsetDiff = RocketMqUtils.getLongValElseZero(monitorDataRow, "offsetDiff");

				totalInvokeCount += invokeCount;
				totalConsumedMsgCount += consumedMsgCount;
				totalConsumedBytes += consumedBytes;
				totalErrorCount += errorCount;
				totalTotalTime += totalTime;
				totalReconsumeTimes += reconsumeTimes;
				totalOffsetDiff += offsetDiff;
			}
		}
		// A negative total offset difference is reported as -1 rather than its size. For example,
		// per-key diffs of 5 and -8 sum to -3, which becomes -1, while 5 and 8 give 13 unchanged.
		if (totalOffsetDiff < 0) {
			totalOffsetDiff = -1;
		}
		MonitorDataRow totalRow = new MonitorDataRow();
		// The invoke, error and time totals leave under consume-prefixed names that differ from
		// the input keys, so readers of the "total" row must use the new names.
		totalRow.put("consumeInvokeCount", totalInvokeCount);
		totalRow.put("consumedMsgCount", totalConsumedMsgCount);
		totalRow.put("consumedBytes", totalConsumedBytes);
		totalRow.put("consumeErrorCount", totalErrorCount);
		totalRow.put("consumeTotalTime", totalTotalTime);
		totalRow.put("reconsumeTimes", totalReconsumeTimes);
		totalRow.put("offsetDiff", totalOffsetDiff);

		totalRowList.add(totalRow);

		// The single summary row is returned under the "total" key.
		res.put("total", totalRowList);
		return res;
	}

	/**
	 * This value must match the two strings passed to getValue in onStart and the two names in
	 * primaryKey.
	 */
	protected int primaryKeyLength() {
		return 2;
	}

	protected List<String> primaryKey() {
		return Arrays.asList("clientId", "group");
	}

	protected Class<RocketMqConsumeStats> getValueType() {
		return RocketMqConsumeStats.class;
	}

	public String getName() {
		return "clientIdConsume";
	}
}
