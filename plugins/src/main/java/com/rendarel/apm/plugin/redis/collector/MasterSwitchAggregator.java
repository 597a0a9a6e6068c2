/*
 * Counts changes in the node list a clustered client talks to. clusterSwitch is the input: its
 * first call only records the starting nodes, and each later call with a different list counts one
 * switch. constructItemRow reports how many switches happened since its previous call, with the
 * node lists from before and after the last switch. It returns null when that number is zero, so
 * quiet periods produce no row, and harvest clears the target list after each collection.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MasterSwitchAggregator extends NonePrimaryKeyAggregator {
	private static final String JEDIS_AGGREGATE_KEY_JEDIS_CLUSTER = "switch";
	private static final String JEDIS_AGGREGATE_KEY_SWITCH_TIMES = "switchTimes";

	/**
	 * Running total of switches that is never reset; constructItemRow derives per-interval counts
	 * from it.
	 */
	private AtomicLong switchTimes = new AtomicLong(0L);

	private List<String> fromNodes = new ArrayList<String>();
	private List<String> toNodes = new ArrayList<String>();
	private List<String> currentNodes = new ArrayList<String>();

	/**
	 * Total seen by the previous constructItemRow call, used as the base for the next delta.
	 */
	private volatile long switchTimesOld;

	@Override
	public MonitorDataRow constructItemRow() {

		long switchTimesNew = switchTimes.get();

		// Example: a total of 5 now and 3 at the last call gives 2 switches in this interval.
		long switchTimesArea = switchTimesNew - switchTimesOld;

		MonitorDataRow row = new MonitorDataRow().add("from", RedisTransformHelper.normalizeList(fromNodes)).add("to", RedisTransformHelper.normalizeList(toNodes))
				.add(JEDIS_AGGREGATE_KEY_SWITCH_TIMES, switchTimesArea);

		// Advanced before the null check, so a call that reports nothing still moves the base
		// forward.
		switchTimesOld = switchTimesNew;

		return switchTimesArea == 0 ? null : row;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {

	}

	@Override
	public String getName() { return JEDIS_AGGREGATE_KEY_JEDIS_CLUSTER; }

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> rows) {
		return null;
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		return null;
	}

	@Override
	public List<MonitorDataRow> harvest() {
		List<MonitorDataRow> rows = super.harvest();
		// Starts a fresh target list once the parent harvest has run, so the next interval shows
		// no target unless another switch happens; fromNodes is kept.
		toNodes = new ArrayList<String>();
		return rows;
	}

	@Override
	public void clear() {

	}

	/**
	 * List.equals is order-sensitive, so the same nodes in a different order count as a switch
	 * once a current list is recorded.
	 */
	public void clusterSwitch(List<String> to) {
		if (currentNodes.isEmpty()) {
			// 尚无记录时保存当前节点
			fromNodes = currentNodes = new ArrayList<String>(to) ;
		} else if (!currentNodes.equals(to)) {
			// 节点发生变化，记录切换并计数
			fromNodes = currentNodes ;
			// The argument is copied, so later changes to the caller's list do not alter the
			// recorded nodes, and fromNodes keeps the old current list.
			toNodes = currentNodes = new ArrayList<String>(to) ;
			switchTimes.getAndIncrement();
		}
	}
}
