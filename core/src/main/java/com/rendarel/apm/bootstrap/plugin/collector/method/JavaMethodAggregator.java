/*
 * Keeps per-method timing statistics, one DefaultSectionStats per key made of class name and
 * method name. parseParameters sets five range bounds from configuration. JavaMethodCollector then
 * drives each call through onStart, an optional onThrowable, and onFinally with the elapsed time.
 * Every hook returns at once when the aggregator is disabled.
 */
package com.rendarel.apm.bootstrap.plugin.collector.method;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方法级监控数据聚合器 
 */
public class JavaMethodAggregator extends MultiPrimaryKeyAggregator<DefaultSectionStats> {

	@Override
	public String getName() {//同多个属性一起构成统一的key
		return "method";
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> monitorDatas) {
		return null;
	}

	@Override
	protected List<String> primaryKey() {
		// The two key fields are class, then method, in the same order the hooks pass them to
		// PrimaryKey; primaryKeyLength must stay equal to this list's size.
		return Arrays.asList("class", "method");
	}

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected Class<DefaultSectionStats> getValueType() {
		return DefaultSectionStats.class;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		int[] range = ParameterParseUtil.getParameterValue(parameters, "methodRange", int[].class);
		// methodRange must give exactly five bounds; a missing value or any other length falls
		// back to 10, 100, 500, 1000, 10000.
		if (range == null || range.length != 5) {
			this.setRanges(new int[] { 10, 100, 500, 1000, 10000 });
		} else {
			this.setRanges(range);
		}
	}

	public void onStart(String className, String method) {
		if (!isEnable)
			return;
		PrimaryKey pk = new PrimaryKey(className, method);
		DefaultSectionStats stats = (DefaultSectionStats) getValue(pk);
		stats.onStart();
	}

	public void onThrowable(String className, String method, Throwable th) {
		if (!isEnable) {
			return;
		}
		PrimaryKey pk = new PrimaryKey(className, method);
		DefaultSectionStats stats = (DefaultSectionStats) getValue(pk);

		// onThrowable and onFinally record nothing when getValue gives no stats for the key.
		if (stats != null) {
			stats.onThrowable(th);
		}
	}

	public void onFinally(String className, String method, long timeUsed) {
		if (!isEnable)
			return;
		PrimaryKey pk = new PrimaryKey(className, method);
		DefaultSectionStats stats = (DefaultSectionStats) getValue(pk);

		if (stats != null) {
			stats.onFinally(timeUsed);
		}
	}
}
