/*
 * Singleton collector that owns one detail aggregator and one cluster aggregator and drives both
 * through static hooks. On each thread, onStart must come first, then optionally onError, then
 * onFinally. onFinally takes the elapsed time measured by the detail aggregator and passes it,
 * with the error flag, to the cluster aggregator.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

public class FunctiongraphCollector extends Collector {
	public static final FunctiongraphCollector INSTANCE = new FunctiongraphCollector();

	private static ThreadLocal<Boolean> hasErrorThreadlocal = new ThreadLocal<Boolean>();

	static ServerAggregator serverAggregator = new ServerAggregator();
	static ClusterAggregator clusterAggregator = new ClusterAggregator();

	static {
		INSTANCE.addModelAggregator(serverAggregator);
		INSTANCE.addModelAggregator(clusterAggregator);
		INSTANCE.register();
	}

	@Override
	public void parseParameter(Map<String, String> parameters) {
	}

	public static void onStart(String methodName, String envid) {
		/*
		 * envid表示的是cluster,当为空时表示user，
		 */
		String clusterId = "user";
		if (!StringUtils.isBlank(envid)) {
			clusterId = envid;
		}
		serverAggregator.onStart(methodName);
		clusterAggregator.onStart(clusterId);
	}


	public static void onError() {
		hasErrorThreadlocal.set(true);
		serverAggregator.onError();
	}

	public static void onFinally() {
		Long usedtime = serverAggregator.onFinally();
		boolean hasError = false;
		// Any error flag counts. The flag is cleared so it does not carry over into the next
		// invocation on this thread.
		if (hasErrorThreadlocal.get() != null) {
			hasError = true;
			hasErrorThreadlocal.set(null);
		}
		// Null means no onStart preceded this call on the thread, so the cluster counters are left
		// untouched.
		if (usedtime != null) {
			clusterAggregator.onFinally(usedtime, hasError);
		}
	}

	@Override
	public String getCollectorName() {
		return CollectorNames.FUNCTION_GRAPH;
	}
}
