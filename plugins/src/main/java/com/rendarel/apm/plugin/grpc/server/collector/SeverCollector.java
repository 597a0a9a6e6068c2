/*
 * Singleton collector for gRPC server requests that registers the detail and cluster aggregators
 * and tracks each request through a thread-local context map. onStart builds the map but does not
 * store it, while onError and onFinally only see a map placed by setContext on the same thread.
 * The map from onStart must therefore go through setContext before the other two are called.
 * onFinally then clears the context.
 */
package com.rendarel.apm.plugin.grpc.server.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.grpc.server.stats.ServerClusterStatsBase;

import java.util.Map;

public class SeverCollector extends Collector {

	public static final SeverCollector INSTANCE = new SeverCollector();

	static ServerAggregator serverAggregator = new ServerAggregator();
	static ClusterAggregator clusterAggregator = new ClusterAggregator();
	static ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>();

	static {
		INSTANCE.addModelAggregator(serverAggregator);
		INSTANCE.addModelAggregator(clusterAggregator);
		INSTANCE.register();
	}

	public void parseParameter(Map<String, String> parameters) {

	}

	public static Map<String, Object> onStart(String rpcKey, String clusterId) {
		// A blank or null cluster id is recorded under the user cluster.
		String cId = "user";
		if (!StringUtils.isBlank(clusterId)) {
			cId = clusterId;
		}
		Map<String, Object> map = serverAggregator.onStart(rpcKey);
		// The map may be null here; ClusterAggregator.onStart writes to it only when it and the
		// cluster stats exist.
		clusterAggregator.onStart(cId, map);
		return map;
	}

	public static void onError() {
		Map<String, Object> map = context.get();
		if (map != null) {
			Object ctOB = map.get("statsBase");
			Object tdbOB = map.get("clusterStatsBase");
			// Error and finish updates happen only when the map holds method stats; the cluster
			// stats are passed along from the same map.
			if (ctOB != null && ctOB instanceof UrlStats) {
				serverAggregator.onError((UrlStats) ctOB);
				clusterAggregator.onError((ServerClusterStatsBase) tdbOB);
			}
		}

	}

	public static void onFinally() {
		Map<String, Object> map = context.get();
		if (map != null) {
			Object ctOB = map.get("statsBase");
			Long startTime = (Long) map.get("startTime");
			Object tdbOB = map.get("clusterStatsBase");
			if (ctOB != null && ctOB instanceof UrlStats) {
				serverAggregator.onFinally((UrlStats) ctOB, startTime);
				clusterAggregator.onFinally((ServerClusterStatsBase) tdbOB, startTime);
			}
			// The context is cleared once the map has been processed, so a later request on this
			// thread does not reuse it; onError leaves it in place for onFinally.
			context.set(null);
		}
	}

	@Override
	public String getCollectorName() {
		return "GRPCServer";
	}

	public static void setContext(Map<String, Object> map) {
		context.set(map);
	}

	public static Map<String, Object> getContext() {
		return context.get();
	}
}
