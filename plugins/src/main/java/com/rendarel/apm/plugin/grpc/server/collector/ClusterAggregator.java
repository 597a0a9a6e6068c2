/*
 * Keeps per-cluster request statistics keyed by clusterId and works alongside ServerAggregator
 * through SeverCollector. onStart adds the cluster's stats object to the request context map that
 * ServerAggregator created. onError and onFinally later receive that same object back from the
 * context.
 */
package com.rendarel.apm.plugin.grpc.server.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.grpc.server.stats.ServerClusterStatsBase;

import java.util.Map;

public class ClusterAggregator extends SinglePrimaryKeyAggregator<ServerClusterStatsBase> {

	@Override
	public String getName() {
		return "cluster";
	}

	@Override
	protected String primaryKey() {
		return "clusterId";
	}

	@Override
	protected Class<ServerClusterStatsBase> getValueType() {
		return ServerClusterStatsBase.class;
	}

	/**
	 * Nothing is recorded when no stats exist for the cluster id or the context map is null, so
	 * the context may end up without a clusterStatsBase entry.
	 */
	public void onStart(String clusterId, Map<String, Object> context) {
		ServerClusterStatsBase clusterStatsBase = this.getValue(clusterId);
		// context is null when the server aggregator has no stats for the method
		if (clusterStatsBase != null && context != null) {
			clusterStatsBase.onStart();
			context.put("clusterStatsBase", clusterStatsBase);
		}
	}

	public void onError(ServerClusterStatsBase clusterStatsBase) {
		clusterStatsBase.onError();
	}

	public void onFinally(ServerClusterStatsBase clusterStatsBase, Long startTime) {
		long endTime = System.nanoTime();
		// Elapsed time is the current System.nanoTime minus startTime; for example, a start of
		// 1000 and a now of 4000 gives 3000.
		long useTime = endTime - startTime;
		clusterStatsBase.onFinally(useTime);
	}

}
