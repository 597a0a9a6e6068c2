/*
 * Shared base for pull aggregators, with two ways to carry a pull's stats and start time.
 * Thread-locals serve pulls that start and end on one thread. A caller-held map with the keys
 * "stats", "startTime", "hasError" and "spanEvent" serves pulls tracked through a passed object.
 * The plain methods read the locals, and each Async twin reads the same values from the map it is
 * given. onFinally clears the locals, but onFinallyAsync leaves the map untouched, so the caller
 * owns the map. All methods return at once when the aggregator is disabled.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rocketmq.consumer.stats.RocketMqPullStats;

import java.util.List;
import java.util.Map;

public abstract class RocketMqBasicPullAggregator extends MultiPrimaryKeyAggregator<RocketMqPullStats> {

	protected final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

	protected final ThreadLocal<RocketMqPullStats> statsLocal = new ThreadLocal<RocketMqPullStats>();

	/**
	 * onError sets this to TRUE so a subclass's onFinally can report whether the pull failed;
	 * onFinally here clears it.
	 */
	protected final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

	/**
	 * 这个方法是同步的
	 */
	public void incrementPulledMsgCount(int pulledMsgCount) {
		if (!this.isEnable) {
			return;
		}
		RocketMqPullStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			stats.incrementPulledMsgCount(pulledMsgCount);
		}
	}

	public void incrementPulledMsgCountAsync(Map<String,Object> map, int pulledMsgCount) {
		if (!this.isEnable) {
			return;
		}
		// If the map lacks "stats" or "startTime", for example the empty map a subclass returns
		// while disabled, the count is dropped.
		RocketMqPullStats stats = (RocketMqPullStats)map.get("stats");
		Long startTime = (Long) map.get("startTime");

		if (stats != null && startTime != null) {
			stats.incrementPulledMsgCount(pulledMsgCount);
		}
	}

	/**
	 * 这个方法是同步的
	 */
	public void incrementPulledMsgBytes(int pulledMsgBytes) {
		if (!this.isEnable) {
			return;
		}
		RocketMqPullStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			stats.incrementPulledMsgBytes(pulledMsgBytes);
		}
	}

	public void incrementPulledMsgBytesAsync(Map<String,Object> map, int pulledMsgBytes) {
		if (!this.isEnable) {
			return;
		}
		RocketMqPullStats stats = (RocketMqPullStats) map.get("stats");
		Long startTime = (Long) map.get("startTime");

		if (stats != null && startTime != null) {
			stats.incrementPulledMsgBytes(pulledMsgBytes);
		}
	}

	/**
	 * 这个方法是同步的
	 */
	public void onError(String invocationContext) {
		if (!this.isEnable) {
			return;
		}

		RocketMqPullStats stats = statsLocal.get();

		if (stats != null) {
			stats.onError(invocationContext);
			// The flag is set only when stats exist, so an error outside a started pull is not
			// flagged.
			errorLocal.set(Boolean.TRUE);
		}
	}

	public void onErrorAsync(Map<String, Object> map, String invocationContext) {
		if (!this.isEnable) {
			return;
		}

		RocketMqPullStats stats = (RocketMqPullStats) map.get("stats");

		if (stats != null) {
			stats.onError(invocationContext);
			// This is the map counterpart of errorLocal, stored so that a subclass's
			// onFinallyAsync can see the failure.
			map.put("hasError",Boolean.TRUE);
		}
	}

	public void onFinally() {
		if (!this.isEnable) {
			return;
		}

		RocketMqPullStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();

		if (stats != null && startTime != null) {
			long endTime = System.nanoTime();
			long timeUsed = endTime - startTime;
			boolean isSlow = stats.onFinally(timeUsed);
			if (isSlow) {
				stats.setSlowTraceId(TraceCollector.getTraceId());
			}
		}

		// All three locals are cleared even when no pull started, so a later pull on the same
		// thread starts clean.
		statsLocal.remove();
		startTimeLocal.remove();
		errorLocal.remove();
	}

	public void onFinallyAsync(Map<String,Object> map) {
		if (!this.isEnable) {
			return;
		}

		RocketMqPullStats stats = (RocketMqPullStats) map.get("stats");
		Long startTime = (Long) map.get("startTime");
		// A slow pull takes its trace id from the span event in the map, not from TraceCollector's
		// current thread. Without a span event, a slow pull gets no trace id.
		SpanEvent spanEvent = (SpanEvent) map.get("spanEvent");

		if (stats != null && startTime != null) {
			long endTime = System.nanoTime();
			long timeUsed = endTime - startTime;
			boolean isSlow = stats.onFinally(timeUsed);
			if (isSlow) {
				if(spanEvent != null){
					stats.setSlowTraceId(spanEvent.getTraceId());
				}
			}
		}
	}

	protected abstract List<String> primaryKey();

	public abstract String getName();
}
