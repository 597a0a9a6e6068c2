/*
 * Keeps publish stats per (connection, exchange) pair. onStart fetches the stats for the pair and
 * stores them, along with a start time, in thread locals. The counters and onError then update
 * that thread's stats, and onFinally measures elapsed nanoseconds, records a slow trace id when
 * the stats ask for one, and clears both thread locals. Calls must run on one thread in the order
 * onStart, then counters or onError, then onFinally. If onStart was skipped or failed, the later
 * calls do nothing.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rabbitmq.producer.stats.RabbitMqPublishInvokeStats;

import java.util.Arrays;
import java.util.List;

public class RabbitMqExchangePublishAggregator extends MultiPrimaryKeyAggregator<RabbitMqPublishInvokeStats> {
	/** 开始时间 **/
	private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    /**
     * Holds the stats chosen by the last onStart on this thread. It and startTimeLocal are both
     * non-null only between onStart and onFinally.
     */
    private final ThreadLocal<RabbitMqPublishInvokeStats> statsLocal = new ThreadLocal<RabbitMqPublishInvokeStats>();

    public void setMaxSingleMsgBytes(int bytesCount){
		if (!isEnable) {
			return;
		}
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		// Skips the call when no publish is in progress on this thread.
		if (stats == null || startTime == null) {
			return;
		}
		stats.setMaxSingleMsgBytes(bytesCount);
	}
    
	public void incrementPublishedMsgCount() {
		// 不判断 enable 状态，enable 状态在 onStart 中传递
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		if (stats == null || startTime == null) {
			return;
		}
		stats.incrementPublishedMsgCount();
	}
	
	public void incrementPublishedBytesCount(int count) {
		if (!isEnable) {
			return;
		}
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		if (stats == null || startTime == null) {
			return;
		}
		stats.incrementPublishedBytesCount(count);
	}
	
	public void onStart(String connection, String exchange) {
		if (!isEnable) {
			return;
		}
        // Key order must match primaryKey(): connection first, then exchange. The array length
        // must equal primaryKeyLength().
        RabbitMqPublishInvokeStats stats = (RabbitMqPublishInvokeStats) getValue(new String[]{connection, exchange});
        // onFinally subtracts this value from System.nanoTime(), so stats.onStart must return a
        // time on that same clock.
        long startTime = stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }
	
	public void onError(String errorTraceId) {
		if (!isEnable) {
			return;
		}
        RabbitMqPublishInvokeStats stats = statsLocal.get();
        // An error reported without a preceding onStart on this thread is ignored.
        if (stats != null) {
        	stats.onError(errorTraceId);
        }
    }

	public void onFinally() {
		if (!isEnable) {
			return;
		}
        RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		if (stats != null && startTime != null) {
			// Example: a start value of 1,000,000 and a nanoTime of 6,000,000 give 5,000,000 ns,
			// which is 5 ms.
			long timeUsed = System.nanoTime() - startTime;
			// A true result from onFinally marks this call as slow, and the current trace id is
			// kept as its example.
			if (stats.onFinally(timeUsed)) {
				stats.setSlowTraceId(TraceCollector.getTraceId());
			}
		}
		// Both thread locals are removed even when stats were missing, so the next publish on this
		// thread cannot reuse them.
		statsLocal.remove();
		startTimeLocal.remove();
    }

	@Override
	protected Class<RabbitMqPublishInvokeStats> getValueType() {
		return RabbitMqPublishInvokeStats.class;
	}
	@Override
	protected int primaryKeyLength() {
		// Must equal the size of the key array built in onStart and of the primaryKey() list.
		return 2;
	}
	@Override
	protected List<String> primaryKey() {
		return Arrays.asList("connection","exchange");
	}
	@Override
	public String getName() {
		return "exchangePublish";
	}
}
