/*
 * Singleton collector for outgoing calls, driven by interceptor code through its static methods.
 * The static block attaches the detail and cluster aggregators to INSTANCE and registers it once,
 * when the class loads. onStart must precede onFinally for the same call, because the detail
 * aggregator carries the start between them. The thread-local accessors delegate to the detail
 * aggregator.
 */
package com.rendarel.apm.plugin.cse.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.cse.CollectorNames;

import java.util.Map;

/**
 * consumer端采集；
 * 
 */
public class CSEConsumerCollector extends Collector {

    public static final CSEConsumerCollector INSTANCE = new CSEConsumerCollector();

    private static CSEConsumerDetailAggregator cseDetailAggregator = new CSEConsumerDetailAggregator();

    private static CSEConsumerClusterAggregator cseConsumerClusterAggregator =
            new CSEConsumerClusterAggregator();

    static {
        // Runs once at class load, before any static method here can be used.
        INSTANCE.addModelAggregator(cseDetailAggregator);
        INSTANCE.addModelAggregator(cseConsumerClusterAggregator);
        INSTANCE.register();
    }

    public static void onStart(String clientUri, String method) {
        // The start value returned by the detail aggregator is ignored; it is kept in that
        // aggregator's context instead.
        cseDetailAggregator.onStart(clientUri, method);
    }

    public static void onFinally(int code, String clusterId) {
        // The detail aggregator returns 0 when its context holds no start, and the cluster
        // aggregator still records that zero duration.
        long nanos = cseDetailAggregator.onResponseClose(code);
        cseConsumerClusterAggregator.onFinally(clusterId, nanos, code);
    }

    public static void clearThreadLocal() {
        cseDetailAggregator.clearThreadLocal();
    }

    public static Map<String, Object> getThreadLocalMap() {
        return cseDetailAggregator.getThreadLocalMap();
    }

    public static void setThreadLocalMap(Map<String, Object> map) {
        cseDetailAggregator.setThreadLocalMap(map);
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.CSE_CONSUMER;
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {

    }
}
