/*
 * Aggregates pull statistics per client id and consumer group on top of the base pull aggregator.
 * onStart fills the base's thread-locals, while onStartAsync returns a fresh map holding the stats
 * and start time for the Async methods. Both finally methods first report the pull's duration,
 * failure flag and name server to TransactionCollector as a "RocketMqConsumer" entry. They then
 * defer to the base class to update the stats and, in the thread-local case, clear the locals.
 * afterHarvest sums all rows into one "total" row with pull-prefixed keys.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqPullStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RocketMqClientIdPullAggregator extends RocketMqBasicPullAggregator {

	public void onStart(String clientId, String consumerGroup) {
		if (!this.isEnable) {
			return;
		}
		RocketMqPullStats stats = getValue(new String[] { clientId, consumerGroup });
		stats.setClientId(clientId);
		long startTime = stats.onStart();

		statsLocal.set(stats);
		startTimeLocal.set(startTime);
	}

	public Map<String,Object> onStartAsync(String clientId, String consumerGroup) {
		if (!this.isEnable) {
			// An empty map spares callers a null check; the Async methods find no "stats" in it
			// and record nothing.
			return new HashMap<String,Object>();
		}
		RocketMqPullStats stats = getValue(new String[] { clientId, consumerGroup });
		stats.setClientId(clientId);
		long startTime = stats.onStart();

		// This map is the state of one pull, and the caller must pass the same map to the Async
		// increment, error and finally methods.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("stats",stats);
		map.put("startTime",startTime);
		return map;
	}

	@Override
	public void onFinally() {
		if (!this.isEnable) {
			return;
		}

		RocketMqPullStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			long endTime = System.nanoTime();
			long timeUsed = endTime - startTime;
			// Only onError sets errorLocal, so a missing value is treated as no error.
			Boolean hasException = errorLocal.get();
			if(hasException == null){
				hasException = false;
			}
			// The name server comes from RocketMqContext's thread-local; a missing value yields
			// "RocketMq:unknown".
			String nameServer = RocketMqContext.NAMESERVER_LOCAL.get();
			nameServer = nameServer!=null?nameServer:"unknown";
			TransactionCollector.collect(timeUsed, hasException, "RocketMq:" + nameServer, String.valueOf(IdentityConfigManager.getEnvId()), TransactionCollector.getTxName(), "RocketMqConsumer");
		}
		// The base onFinally must run after collect, because it removes the locals this method
		// reads.
		super.onFinally();
	}

	@Override
	public void onFinallyAsync(Map<String,Object> map) {
		if (!this.isEnable) {
			return;
		}
		RocketMqPullStats stats = (RocketMqPullStats)map.get("stats");
		Long startTime = (Long) map.get("startTime");

		if (stats != null && startTime != null) {
			long endTime = System.nanoTime();
			long timeUsed = endTime - startTime;
			Boolean hasException = (Boolean) map.get("hasError");
			// Any value other than Boolean.TRUE, including null, counts as no error.
			if(!Boolean.TRUE.equals(hasException)){
				hasException = false;
			}
			// onStartAsync does not set "nameServer", so this falls back to "unknown" unless the
			// caller adds the entry to the map.
			String nameServer = (String)map.get("nameServer");
			nameServer = nameServer!=null?nameServer:"unknown";
			TransactionCollector.collect(timeUsed, hasException, "RocketMq:" + nameServer, String.valueOf(IdentityConfigManager.getEnvId()), TransactionCollector.getTxName(), "RocketMqConsumer");
		}
		// The base method updates the stats and the slow trace id but leaves the map in place.
		super.onFinallyAsync(map);
	}

	/**
	 * Fields are cast straight to Long, so each value present must be a Long; missing fields count
	 * as zero. A null or empty list gives a row of zeros.
	 */
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> origMonitorDatas) {
		Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
		// 主动消息归拢为MonitorDataRow
		List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
		long totalInvokeCount = 0;
		long totalPulledMsgCount = 0;
		long totalPulledBytes = 0;
		long totalErrorCount = 0;
		long totalTotalTime = 0;

		if (origMonitorDatas != null && !origMonitorDatas.isEmpty()) {
			for (MonitorDataRow monitorDataRow : origMonitorDatas) {
				Long invokeCount = (Long) monitorDataRow.get("invokeCount");
				Long pulledMsgCount = (Long) monitorDataRow.get("pulledMsgCount");
				Long pulledBytes = (Long) monitorDataRow.get("pulledBytes");
				Long errorCount = (Long) monitorDataRow.get("errorCount");
				Long totalTime = (Long) monitorDataRow.get("totalTime");

				invokeCount = invokeCount == null ? 0 : invokeCount;
				pulledMsgCount = pulledMsgCount == null ? 0 : pulledMsgCount;
				pulledBytes = pulledBytes == null ? 0 : pulledBytes;
				errorCount = errorCount == null ? 0 : errorCount;
				totalTime = totalTime == null ? 0 : totalTime;

				totalInvokeCount += invokeCount;
				totalPulledMsgCount += pulledMsgCount;
				totalPulledBytes += pulledBytes;
				totalErrorCount += errorCount;
				totalTotalTime += totalTime;
			}
		}

		MonitorDataRow totalRow = new MonitorDataRow();
		// invokeCount, errorCount and totalTime leave under pull-prefixed names, while
		// pulledMsgCount and pulledBytes keep their names.
		totalRow.put("pullInvokeCount", totalInvokeCount);
		totalRow.put("pulledMsgCount", totalPulledMsgCount);
		totalRow.put("pulledBytes", totalPulledBytes);
		totalRow.put("pullErrorCount", totalErrorCount);
		totalRow.put("pullTotalTime", totalTotalTime);

		totalRowList.add(totalRow);

		res.put("total", totalRowList);
		return res;
	}

	/**
	 * This value must match the two-element key passed to getValue and the names in primaryKey.
	 */
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList("clientId", "group");
	}

	protected Class<RocketMqPullStats> getValueType() {
		return RocketMqPullStats.class;
	}

	@Override
	public String getName() {
		return "clientIdPull";
	}
}
