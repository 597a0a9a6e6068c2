/*
 * Single entry point for the Cassandra plugin: one static collector instance owns the CQL, node,
 * cluster, connection, config, exception and version aggregators, and static methods forward each
 * instrumentation event to the matching aggregator. Most start methods return a context map that
 * the caller must hand back unchanged to the error and finally methods of the same aggregator.
 * Connection calls differ: the caller passes the stats and start time taken from that map.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.plugin.cassandra3.CollectorNames;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;

import java.util.Map;

public class CassandraCollector extends Collector {

    /**
     * Created before the aggregator fields below; the static block runs only after all of them are
     * set, so none is added as null. Moving the block above the fields would register nulls.
     */
    public static final CassandraCollector INSTANCE = new CassandraCollector();

    private static final CassandraCqlAggregator CQL_AGGREGATOR = new CassandraCqlAggregator();
    private static final CassandraNodeAggregator NODE_AGGREGATOR = new CassandraNodeAggregator();
    private static final CassandraClusterAggregator CLUSTER_AGGREGATOR = new CassandraClusterAggregator();
    private static final CassandraConnectionAggregator CONNECTION_AGGREGATOR = new CassandraConnectionAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    static {
        INSTANCE.addModelAggregator(CQL_AGGREGATOR);
        INSTANCE.addModelAggregator(NODE_AGGREGATOR);
        INSTANCE.addModelAggregator(CLUSTER_AGGREGATOR);
        INSTANCE.addModelAggregator(CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(new CassandraConfigAggregator());
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

        // Registration comes last so the collector is registered only with all seven aggregators
        // in place.
        INSTANCE.register();
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.CASSANDRA;
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // Only the CQL and connection aggregators read parameters here; the others are not given
        // any.
        CQL_AGGREGATOR.parseParameters(parameters);
        CONNECTION_AGGREGATOR.parseParameters(parameters);
    }

    public static Map<String, Object> onStartAsync(String cql) {
        return CQL_AGGREGATOR.onStartAsync(cql);
    }

    public static Map<String, Object> onErrorAsync(Map<String, Object> context, String errorTraceId) {
        return CQL_AGGREGATOR.onErrorAsync(context, errorTraceId);
    }

    public static void onFinallyAsync(Map<String, Object> context, String traceId) {
        CQL_AGGREGATOR.onFinallyAsync(context, traceId);
    }

    public static void incrementQueryCountAsync(Map<String, Object> context, long count) {
        CQL_AGGREGATOR.incrementQueryCountAsync(context, count);
    }

    /**
     * Node events follow the same start, error, finally order; the node error and finally calls
     * return nothing.
     */
    public static Map<String, Object> onNodeStartAsync(String node) {
        return NODE_AGGREGATOR.onStartAsync(node);
    }

    public static void onNodeErrorAsync(Map<String, Object> context, String errorTraceId) {
        NODE_AGGREGATOR.onErrorAsync(context, errorTraceId);
    }

    public static void onNodeFinallyAsync(Map<String, Object> context, String traceId) {
        NODE_AGGREGATOR.onFinallyAsync(context, traceId);
    }

    public static Map<String, Object> onClusterStartAsync(String cluster) {
        return CLUSTER_AGGREGATOR.onStartAsync(cluster);
    }

    public static Map<String, Object> onClusterErrorAsync(Map<String, Object> context, String traceId) {
        return CLUSTER_AGGREGATOR.onErrorAsync(context, traceId);
    }

    public static void onClusterFinallyAsync(Map<String, Object> context, String traceId) {
        CLUSTER_AGGREGATOR.onFinallyAsync(context, traceId);
    }

    public static Map<String, Object> onConnectionStartAsync(String host) {
        return CONNECTION_AGGREGATOR.onStartAsync(host);
    }

    /**
     * Takes the stats value that onConnectionStartAsync stored under the stats key, not the map
     * itself.
     */
    public static void onConnectionErrorAsync(CassandraStats stats, String errorTraceId) {
        CONNECTION_AGGREGATOR.onErrorAsync(stats, errorTraceId);
    }

    /**
     * startTime and stats come from the map returned by onConnectionStartAsync; either being null
     * makes this a no-op.
     */
    public static void onConnectionFinallyAsync(Long startTime, CassandraStats stats, String traceId) {
        CONNECTION_AGGREGATOR.onFinallyAsync(startTime, stats, traceId);
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    public static void setDriverVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    /**
     * Reads the threshold set from the connection parameters; it starts at 1.
     */
    public static int getTimeSpanThreshold() {
        return CONNECTION_AGGREGATOR.getTimeSpanThreshold();
    }

}
