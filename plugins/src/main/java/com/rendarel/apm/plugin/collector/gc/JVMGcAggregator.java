/*
 * Reports young, full and ZGC collection counts and times as a single monitoring row read from the
 * JVM's garbage collector MXBeans. The constructor sorts each collector by name into one wrapper
 * per category, and a later bean of the same category replaces an earlier one. Each wrapper keeps
 * the last count and time as a baseline, so a row carries both running totals and increments since
 * that baseline. constructItemRow moves the baselines forward, while getStatus and getAllStatus
 * read increments without moving them.
 */
package com.rendarel.apm.plugin.collector.gc;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * gc次数和时间统计
 */
public class JVMGcAggregator extends NonePrimaryKeyAggregator {
	
	/**
	 * Names counted as full (old-generation) collections; a collector in neither set and not named
	 * ZGC or ZGC Cycles is ignored.
	 */
	private static final String[] FGC_NAME_ARR={"ConcurrentMarkSweep","MarkSweepCompact","PS MarkSweep","G1 Old Generation", "Garbage collection optimized for short pausetimes Old Collector", 
		"Garbage collection optimized for throughput Old Collector", "Garbage collection optimized for deterministic pausetimes Old Collector",
		"ZGC Major Cycles"};
	
	private static final Set<String> FGC_NAME_SET=Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(FGC_NAME_ARR)));
	
	/**
	 * Names counted as young collections.
	 */
	private static final String[] YGC_NAME_ARR={"ParNew","Copy","PS Scavenge","G1 Young Generation",
		"Garbage collection optimized for short pausetimes Young Collector","Garbage collection optimized for throughput Young Collector", 
		"Garbage collection optimized for deterministic pausetimes Young Collector", "ZGC Minor Cycles"};
	
	private static final Set<String> YGC_NAME_SET=Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(YGC_NAME_ARR)));
	

	private GarbageCollectorMXBeanWrapper fullGC;

	private GarbageCollectorMXBeanWrapper youngGC;
	
	/**
	 * These hold collectors named exactly ZGC or ZGC Cycles; the row uses at most one of them, and
	 * ZGC wins when both exist.
	 */
	private GarbageCollectorMXBeanWrapper ZGC;
	
	private GarbageCollectorMXBeanWrapper ZGC_Cycles;
	


	/**
	 * A category with no matching collector stays null, and its keys are then left out of every
	 * row.
	 */
	JVMGcAggregator() {
		List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

		for (GarbageCollectorMXBean item : garbageCollectorMXBeans) {	
			// Each collector name is logged, which shows which names were present for matching.
			LogFactory.getLogger().info(item.getName());
			if (FGC_NAME_SET.contains(item.getName())) {
				fullGC=new GarbageCollectorMXBeanWrapper(item);
			} else if (YGC_NAME_SET.contains(item.getName())) {
				youngGC=new GarbageCollectorMXBeanWrapper(item);
			} else if("ZGC".equals(item.getName())){
				ZGC=new GarbageCollectorMXBeanWrapper(item);
			} else if("ZGC Cycles".equals(item.getName())){
				ZGC_Cycles=new GarbageCollectorMXBeanWrapper(item);
			}
		}
	}

	@Override
	public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
		return constructItemRowInternal(false);
	}
	
	@Override
	public String getName() {
		return JVMGcAggregatorEnum.gc.name();
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		return null;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {

	}
	
	/**
	 * 非主键情况下，该接口返回的list中应该只有一个元素
	 */
	@Override
	public List<MonitorDataRow> getAllStatus() {
		MonitorDataRow row=constructItemRowInternal(false);
		// constructItemRowInternal always returns a new row, so the list always holds exactly one
		// element.
		return row == null ? null : Collections.singletonList(row);
	}

	@Override
	public void clear() {

	}
	
	@Override
	public MonitorDataRow constructItemRow() {
		return constructItemRowInternal(true);
	}
	
	/**
	 * reset decides whether the wrappers move their baselines to the current totals. With reset
	 * false and a baseline of 7, totals of 10 and then 14 return 3 and then 7, because the
	 * baseline stays put.
	 */
	private MonitorDataRow constructItemRowInternal(boolean reset){
		MonitorDataRow row = new MonitorDataRow(10);

		if (youngGC != null) {
			row.put("youngGCMBeanName", youngGC.getName());
			row.put("youngGCCount", youngGC.getIncrementCount(reset));
			row.put("youngGCTime", youngGC.getIncrementTime(reset));
			row.put("youngGCCountTotal",youngGC.getTotalCount());
			row.put("youngGCTimeTotal",youngGC.getTotalTime());
		}

		if (fullGC != null) {
			row.put("fullGCMBeanName", fullGC.getName());
			row.put("fullGCCount", fullGC.getIncrementCount(reset));
			row.put("fullGCTime", fullGC.getIncrementTime(reset));
			row.put("fullGCCountTotal",fullGC.getTotalCount());
			row.put("fullGCTimeTotal",fullGC.getTotalTime());
		}
		
		if (ZGC != null) {
			row.put("ZGCMBeanName", ZGC.getName());
			row.put("ZGCCount", ZGC.getIncrementCount(reset));
			row.put("ZGCTime", ZGC.getIncrementTime(reset));
			row.put("ZGCCountTotal",ZGC.getTotalCount());
			row.put("ZGCTimeTotal",ZGC.getTotalTime());
		} else if (ZGC_Cycles!=null) {
			row.put("ZGCMBeanName", ZGC_Cycles.getName());
			row.put("ZGCTime", ZGC_Cycles.getIncrementTime(reset));
			row.put("ZGCTimeTotal",ZGC_Cycles.getTotalTime());
			row.put("ZGCCount", ZGC_Cycles.getIncrementCount(reset));
			row.put("ZGCCountTotal",ZGC_Cycles.getTotalCount());
		}

		return row;
	}

	/**
	 * Wraps one collector and keeps the last-seen count and time so each read can report the
	 * growth since then.
	 */
	static final class GarbageCollectorMXBeanWrapper {
		final GarbageCollectorMXBean bean;
		/**
		 * Both baselines start at zero, so the first increment equals the whole total since JVM
		 * start.
		 */
		private long lastGCCount;
		private long lastGCTime;

		GarbageCollectorMXBeanWrapper(GarbageCollectorMXBean garbageCollectorMXBean) {
			this.bean = garbageCollectorMXBean;
		}

		String getName() {
			return bean.getName();
		}

		long getTotalCount() {
			return bean.getCollectionCount();
		}

		long getTotalTime() {
			return bean.getCollectionTime();
		}

		/**
		 * Returns count growth since the baseline; with reset true the baseline then moves to the
		 * current total. Example: baseline 5 and total 9 return 4, and the baseline becomes 9.
		 */
		long getIncrementCount(boolean reset) {
			long newGCCount = getTotalCount();
			if (lastGCCount == -1L) {
				// 第一次严格意义上不准确
				lastGCCount = newGCCount;
				return newGCCount;
			}
			long result = newGCCount - lastGCCount;
			if (reset) {
				lastGCCount = newGCCount;
			}
			return result;
		}

		/**
		 * Same scheme as getIncrementCount, applied to accumulated collection time in
		 * milliseconds.
		 */
		long getIncrementTime(boolean reset) {
			long newGCTime = getTotalTime();
			if (lastGCTime == -1L) {
				lastGCTime = newGCTime;
				return newGCTime;
			}
			long result = newGCTime - lastGCTime;
			if (reset) {
				lastGCTime = newGCTime;
			}
			return result;
		}
	}

}
