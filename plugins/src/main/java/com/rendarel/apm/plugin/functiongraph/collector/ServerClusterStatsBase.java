/*
 * Holds cumulative atomic counters for one cluster and reports them in two ways. harvest emits
 * only the change since the last harvest that produced a row, and getStatus emits the running
 * totals. Total time is kept in nanoseconds and reported in milliseconds by dividing by 1,000,000.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;

public class ServerClusterStatsBase implements StatsBase {

	/**
	 * These snapshots hold each counter's value at the last harvest that produced a row.
	 */
	private volatile long invokeCountOld;

	private volatile long totalTimeOld;

	private volatile long errorCountOld;

	private AtomicLong invokeCount = new AtomicLong();

	private AtomicLong totalTime = new AtomicLong();

	private AtomicLong errorCount = new AtomicLong();

	@Override
	public MonitorDataRow harvest() {
		MonitorDataRow row = new MonitorDataRow();

		long invokeCountLong = invokeCount.get();
		long newInvokeCount = invokeCountLong - invokeCountOld;
		// With no new invocations, no row is produced and no snapshot moves, so time and errors
		// added meanwhile appear in the next emitted row.
		if (newInvokeCount > 0) {
			row.put("invokeCount", newInvokeCount);
			invokeCountOld = invokeCountLong;

			long newTotalTimeL = totalTime.get();
			long totalTimeLong = newTotalTimeL - totalTimeOld;
			totalTimeOld = newTotalTimeL;
			// For example, 2,500,000 ns since the last snapshot reports 2 ms. The snapshot takes
			// the full value, so the leftover 0.5 ms is dropped rather than carried forward.
			row.put("totalTime", totalTimeLong / 1000000);

			// The value returned by the helper becomes the new error snapshot.
			errorCountOld = HarvestUtil.getMetricCount(errorCount, errorCountOld, "errorCount", row);

		} else {
			row = null;
		}
		return row;
	}

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = new MonitorDataRow();
		row.put("invokeCount", invokeCount.get());
		row.put("totalTime", totalTime.get() / 1000000);
		row.put("errorCount", errorCount.get());
		return row;
	}

	public long getErrorCountOld() {
		return errorCountOld;
	}

	public AtomicLong getErrorCount() {
		return errorCount;
	}

	public void setErrorCountOld(long errorCountOld) {
		this.errorCountOld = errorCountOld;
	}

	public void setErrorCount(AtomicLong errorCount) {
		this.errorCount = errorCount;
	}

	public AtomicLong getInvokeCount() {
		return invokeCount;
	}

	public AtomicLong getTotalTime() {
		return totalTime;
	}

	public void setInvokeCount(AtomicLong invokeCount) {
		this.invokeCount = invokeCount;
	}

	public void setTotalTime(AtomicLong totalTime) {
		this.totalTime = totalTime;
	}

}
