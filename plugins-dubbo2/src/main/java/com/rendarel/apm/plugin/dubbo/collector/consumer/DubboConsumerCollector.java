/*
 * Gathers consumer-side Dubbo metrics by fanning each call event out to shared static aggregators.
 * Class initialization builds the single INSTANCE, attaches five aggregators and registers it, so
 * the static event methods work as soon as the class is loaded. onStart feeds the invocation
 * aggregator; onResponse and onError feed the invocation and cluster aggregators and record a
 * result code. Thread pools and the version reach their aggregators through instance methods on
 * INSTANCE.
 */
package com.rendarel.apm.plugin.dubbo.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboClusterAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboResultCodeAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboThreadPoolAggregator;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class DubboConsumerCollector extends Collector {
    
    private static DefaultVersionAggregator versionAggregator = new DefaultVersionAggregator();
    
    public static final DubboConsumerCollector INSTANCE = new DubboConsumerCollector();
    private static DubboInvocationAggregator invocationAggregator = new DubboInvocationAggregator();
    private static DubboClusterAggregator clusterAggregator = new DubboClusterAggregator();
    private static DubboResultCodeAggregator resultCodeAggregator = new DubboResultCodeAggregator();
    private static DubboThreadPoolAggregator threadPoolAggregator = new DubboThreadPoolAggregator();

    static {
        // Static initializers run in text order, and this block follows every aggregator field, so
        // each is already assigned here; moving the block above them would add nulls.
        INSTANCE.addModelAggregator(invocationAggregator);
        INSTANCE.addModelAggregator(clusterAggregator);
        INSTANCE.addModelAggregator(resultCodeAggregator);
        INSTANCE.addModelAggregator(threadPoolAggregator);
        INSTANCE.addModelAggregator(versionAggregator);
        INSTANCE.register();
    }

    public static void onStart(String serviceUniqueName, String method) {
        invocationAggregator.onStart(serviceUniqueName, method);
    }

    public static void onResponse(long startTime, String traceId, String serviceUniqueName, String method, String clusterId,
            boolean isSuccess) {
        invocationAggregator.onResponse(startTime, traceId, serviceUniqueName, method);
        clusterAggregator.onComplete(startTime, clusterId);
        // A response reported with isSuccess false records no result code at all, neither success
        // nor failure.
        if (isSuccess) {
            resultCodeAggregator.onFinally(method, "success");
        }
    }

    public static void onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method, String clusterId) {
        invocationAggregator.onError(th, startTime, traceId, serviceUniqueName, method);
        clusterAggregator.onError(th, startTime, clusterId);
        // Consumer errors are counted under "failure", while the provider collector uses "fail",
        // so result-code keys differ between the two sides.
        resultCodeAggregator.onFinally(method, "failure");
    }

    public void onThreadPoolCreated(String poolId, ThreadPoolExecutor pool, String poolType) {
        threadPoolAggregator.register(poolId, pool, poolType);
    }
    
    public void setVersion(String version) {
        versionAggregator.setVersion(version);
    }

    /**
     * Consumer side takes no settings; any parameter map is ignored.
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {

    }

    @Override
    public String getCollectorName() {
        return "DubboConsumer";
    }
}
