/*
 * Single HBase collector that owns the client, server-node, cluster, exception and version
 * aggregators. Its static methods are the entry points for instrumentation: client-call events go
 * to the client aggregator, while RPC events fan out to both the server-node and cluster
 * aggregators. It also holds three mutable size limits with defaults.
 */
package com.rendarel.apm.plugin.hbase.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;

import java.util.Map;

public class HBaseCollector extends Collector {
    /**
     * Static fields initialise in textual order, so INSTANCE is created before the aggregator
     * fields. The static block runs after all of them, though, so every aggregator is non-null
     * when it is added.
     */
    public static final HBaseCollector INSTANCE = new HBaseCollector();

    public static final HBaseClientAggregator HBASE_CLIENT_AGGREGATOR = new HBaseClientAggregator();
    public static final HBaseServerNodeAggregator HBASE_SERVER_NODE_AGGREGATOR = new HBaseServerNodeAggregator();
    public static final HBaseClusterAggregator HBASE_CLUSTER_AGGREGATOR = new HBaseClusterAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    /**
     * Default limits of 500, 800 and 5. The setters store any value as given, including zero or
     * negative.
     */
    private static int maximumVarargsLength = 500;

    private static int maximumProtobufRequestLength = 800;

    private static int maximumBatchRowListCount = 5;

    static {
        INSTANCE.addModelAggregator(HBASE_CLIENT_AGGREGATOR);
        INSTANCE.addModelAggregator(HBASE_SERVER_NODE_AGGREGATOR);
        INSTANCE.addModelAggregator(HBASE_CLUSTER_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

        // Registration runs once, only after all five aggregators have been added.
        INSTANCE.register();
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    public static void onStart(String tableWithNamespace, String command) {
        HBASE_CLIENT_AGGREGATOR.onStart(tableWithNamespace, command);
    }

    public static void onRequestError(String errorTraceId) {
        HBASE_CLIENT_AGGREGATOR.onError(errorTraceId);
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    public static void onFinally() {
        HBASE_CLIENT_AGGREGATOR.onFinally();
    }

    /**
     * Each RPC event reaches the server-node aggregator first and then the cluster aggregator;
     * both read the thread's connection from HBaseContext.
     */
    public static void rpcCallOnStart(String serverAddr) {
        HBASE_SERVER_NODE_AGGREGATOR.onStart(serverAddr);
        HBASE_CLUSTER_AGGREGATOR.onStart();
    }

    public static void rpcCallOnError(String errorTraceId) {
        HBASE_SERVER_NODE_AGGREGATOR.onError(errorTraceId);
        HBASE_CLUSTER_AGGREGATOR.onError(errorTraceId);
    }

    /**
     * onFinally in both aggregators must come after the matching rpcCallOnStart on the same
     * thread, or nothing is recorded.
     */
    public static void rpcCallOnFinally() {
        HBASE_SERVER_NODE_AGGREGATOR.onFinally();
        HBASE_CLUSTER_AGGREGATOR.onFinally();
    }

    public static void incrementQueryRowCount(long count) {
        HBASE_CLIENT_AGGREGATOR.incrementQueryRowCount(count);
    }

    public static void incrementUpdateRowCount(long count) {
        HBASE_CLIENT_AGGREGATOR.incrementUpdateRowCount(count);
    }

    public static int getMaximumVarargsLength() {
        return maximumVarargsLength;
    }

    public static void setMaximumVarargsLength(int maxLength) {
        maximumVarargsLength = maxLength;
    }

    public static int getMaximumProtobufRequestLength() {
        return maximumProtobufRequestLength;
    }

    public static void setMaximumProtobufRequestLength(int maxLength) {
        maximumProtobufRequestLength = maxLength;
    }

    public static void setDriverVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    public static int getMaximumBatchRowListCount() {
        return maximumBatchRowListCount;
    }

    public static void setMaximumBatchRowListCount(int maxLength) {
        maximumBatchRowListCount = maxLength;
    }

    @Override
    public String getCollectorName() {
        return "HBase";
    }
}
