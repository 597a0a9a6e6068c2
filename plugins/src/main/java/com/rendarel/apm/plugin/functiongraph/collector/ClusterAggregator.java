/*
 * Keeps an invoke count, total time and error count for each cluster, keyed by clusterId. onStart
 * stores the cluster id in a thread-local. onFinally on the same thread reads and clears that id,
 * then updates the counters for that cluster. An onFinally with no earlier onStart on the thread
 * changes nothing.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

import java.util.List;
import java.util.Map;

public class ClusterAggregator extends SinglePrimaryKeyAggregator<ServerClusterStatsBase> {

	private static final ThreadLocal<String> ENVID_THREADLOCAL = new ThreadLocal<String>();

	@Override
	public String getName() {
		return CollectorNames.SERVER_CLUSTER;
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> datas) {
		return null;
	}

	@Override
	protected Class<ServerClusterStatsBase> getValueType() {
		return ServerClusterStatsBase.class;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
	}

	@Override
	protected String primaryKey() {
		return "clusterId";
	}

	public void onStart(String envid) {
		ENVID_THREADLOCAL.set(envid);
	}

	public void onFinally(long usedtime, boolean hasError) {
		String envid = ENVID_THREADLOCAL.get();
		if (envid != null) {
			// Cleared before the update, so a second onFinally on this thread without a new
			// onStart does nothing.
			ENVID_THREADLOCAL.set(null);

			ServerClusterStatsBase statsbase = getValue(envid);
			statsbase.getInvokeCount().incrementAndGet();
			// The time is added as it is passed in; ServerClusterStatsBase divides the total by
			// 1,000,000 when it reports it.
			statsbase.getTotalTime().addAndGet(usedtime);
			if (hasError) {
				statsbase.getErrorCount().incrementAndGet();
			}
		}
	}

}
