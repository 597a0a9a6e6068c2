/*
 * Samples the JVM thread MXBean into one monitoring row: live, peak, daemon and total-started
 * counts, deadlocked counts, the calling thread's CPU and user time, and a count of threads per
 * state. constructItemRow reads the peak and then resets it, so each row's peak covers only the
 * time since the previous row. getThreadState adds the per-state counts to the same row.
 * getAllStatus returns null, so rows come only from constructItemRow.
 */
package com.rendarel.apm.plugin.collector.jvm;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

public class JVMThreadAggregator extends NonePrimaryKeyAggregator {

	private ThreadMXBean threadMXBean;

	JVMThreadAggregator() {
		threadMXBean = ManagementFactory.getThreadMXBean();
	}

	@Override
	public String getName() {
		return JVMAggregatorEnum.thread.name();
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
		
	}

	@Override
	public MonitorDataRow constructItemRow() {
		MonitorDataRow row = new MonitorDataRow(8);
		row.put("threadCount", threadMXBean.getThreadCount());
		row.put("peakThreadCount", threadMXBean.getPeakThreadCount());
		// Resetting after the read makes the next row's peak start from the current live count.
		threadMXBean.resetPeakThreadCount();
		// A negative daemon count is clamped to zero.
		row.put("daemonThreadCount", Math.max(threadMXBean.getDaemonThreadCount(),0));
		// findDeadlockedThreads returns null when no thread is deadlocked, which is recorded as 0.
		row.put("deadlockedThreadsCount",
				threadMXBean.findDeadlockedThreads() == null ? 0 : threadMXBean.findDeadlockedThreads().length);
		row.put("totalStartedThreadCount", threadMXBean.getTotalStartedThreadCount());
		// These measure only the thread running this method; the API returns -1 when CPU time
		// measurement is disabled.
		row.put("currentThreadCpuTime", threadMXBean.getCurrentThreadCpuTime());
		row.put("currentThreadUserTime", threadMXBean.getCurrentThreadUserTime());
		// This count covers only threads deadlocked on object monitors, while the earlier count
		// also includes ownable synchronizers.
		row.put("monitorDeadlockedThreads",
				threadMXBean.findMonitorDeadlockedThreads() == null ? 0
						: threadMXBean.findMonitorDeadlockedThreads().length);
		getThreadState(row);
		return row;
	}

	private void getThreadState(MonitorDataRow row) {
		// 获取java线程的状态
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 0);
		int newThreadCount = 0;
		int runnableThreadCount = 0;
		int blockedThreadCount = 0;
		int waitingThreadCount = 0;
		int timedWaitingThreadCount = 0;
		int terminatedThreadCount = 0;
		// Each non-null thread adds one to the bucket for its state.
		for (ThreadInfo threadInfo : threadInfos) {
			if (threadInfo != null) {
				switch (threadInfo.getThreadState()) {
				case NEW:
					newThreadCount++;
					break;
				case RUNNABLE:
					runnableThreadCount++;
					break;
				case BLOCKED:
					blockedThreadCount++;
					break;
				case WAITING:
					waitingThreadCount++;
					break;
				case TIMED_WAITING:
					timedWaitingThreadCount++;
					break;
				case TERMINATED:
					terminatedThreadCount++;
					break;
				}
			}
		}
		row.put("newThreadCount", newThreadCount);
		row.put("runnableThreadCount", runnableThreadCount);
		row.put("blockedThreadCount", blockedThreadCount);
		row.put("waitingThreadCount", waitingThreadCount);
		row.put("timedWaitingThreadCount", timedWaitingThreadCount);
		row.put("terminatedThreadCount", terminatedThreadCount);
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		return null;
	}

	@Override
	public void clear() {
		
	}

}
