/*
 * The entry point that instrumentation calls. A shared INSTANCE owns one aggregator per MongoDB
 * view plus an exception aggregator, and static methods pass each hook to the matching
 * aggregators. The static initializer adds the aggregators and registers the collector once, when
 * the class is first loaded. Operation hooks must run on one thread in the order start, error,
 * finally, because the client, cluster, node and connection aggregators keep per-thread state
 * between those calls. Parameters and driver version data go to the connection, client and version
 * aggregators.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.plugin.mongodb.ClusterObjectHolder;
import com.rendarel.apm.plugin.mongodb.ConnectionCloseReason;
import com.mongodb.connection.ServerType;

import java.util.Map;

public class MongoDbCollector extends Collector {

  public static final MongoDbCollector INSTANCE = new MongoDbCollector();

  public static final MongoClientAggregator MONGO_CLIENT_AGGREGATOR = new MongoClientAggregator();
  public static final MongoClusterInfoAggregator MONGO_CLUSTER_INFO_AGGREGATOR = new MongoClusterInfoAggregator();
  public static final MongoClusterAggregator MONGO_CLUSTER_AGGREGATOR = new MongoClusterAggregator();
  public static final MongoNodeAggregator MONGO_NODE_AGGREGATOR = new MongoNodeAggregator();
  public static final MongoConnectionAggregator MONGO_CONNECTION_AGGREGATOR = new MongoConnectionAggregator();
  public static final MongoConnectionPoolAggregator MONGO_CONNECTION_POOL_AGGREGATOR = new MongoConnectionPoolAggregator();
  public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
  public static final MongoVersionAggregator MONGO_VERSION_AGGREGATOR = new MongoVersionAggregator();

  static {
    INSTANCE.addModelAggregator(MONGO_CLIENT_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_CLUSTER_INFO_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_CLUSTER_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_NODE_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_CONNECTION_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_CONNECTION_POOL_AGGREGATOR);
    INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
    INSTANCE.addModelAggregator(MONGO_VERSION_AGGREGATOR);
    // register is called only after all eight aggregators have been added.
    INSTANCE.register();
  }

  public static void incrementQueryCount(long count) {
    // Zero and negative counts are dropped before they reach the client aggregator.
    if (count > 0) {
      MONGO_CLIENT_AGGREGATOR.incrementQueryCount(count);
    }
  }

  public static void incrementUpdateCount(long count) {
    if (count > 0) {
      MONGO_CLIENT_AGGREGATOR.incrementUpdateCount(count);
    }
  }

  public static void onStart(String namespace, String command, String node) {
    // Maps the single host to its cluster's host string. When no cluster is known, the operation
    // is grouped under "unknown".
    String nodes = ClusterObjectHolder.getMongoClusterHostsByHost(node);
    if (nodes == null) {
      nodes = "unknown";
    }
    // Both aggregators start together, so the onError and onFinally below find per-thread state in
    // each one on this thread.
    MONGO_CLIENT_AGGREGATOR.onStart(namespace, command);
    MONGO_CLUSTER_AGGREGATOR.onStart(nodes);
  }

  public static void onError(String errorTraceId) {
    MONGO_CLIENT_AGGREGATOR.onError(errorTraceId);
    MONGO_CLUSTER_AGGREGATOR.onError(errorTraceId);
  }

  public static void onFinally() {
    MONGO_CLIENT_AGGREGATOR.onFinally();
    MONGO_CLUSTER_AGGREGATOR.onFinally();
  }

  public static void nodeOnStart(String serverAddress, ServerType serverType) {
    MONGO_NODE_AGGREGATOR.onStart(serverAddress, serverType);
  }

  public static void nodeOnError(String errorTraceId) {
    MONGO_NODE_AGGREGATOR.onError(errorTraceId);
  }

  public static void nodeOnFinally() {
    MONGO_NODE_AGGREGATOR.onFinally();
  }

  public static void connectionOnStart(String host) {
    MONGO_CONNECTION_AGGREGATOR.onStart(host);
  }

  public static void connectionOnThrowable(Throwable throwable) {
    // The throwable is recorded by the exception aggregator and also counts as an error for the
    // connection started on this thread.
    EXCEPTION_AGGREGATOR.onThrowable(throwable);
    MONGO_CONNECTION_AGGREGATOR.onError();
  }

  public static void connectionOpen(String host) {
    MONGO_CONNECTION_AGGREGATOR.onConnectionOpen(host);
  }

  public static void connectionClose(String host, ConnectionCloseReason reason) {
    MONGO_CONNECTION_AGGREGATOR.onConnectionClose(host, reason);
  }

  public static void connectionOnFinally() {
    MONGO_CONNECTION_AGGREGATOR.onFinally();
  }

  public static void onException(Throwable throwable) {
    EXCEPTION_AGGREGATOR.onThrowable(throwable);
  }

  /**
   * Defaults to 2000 and is only stored and returned here.
   */
  private static int maximumCommandLength = 2000;

  public static int getMaximumCommandLength() {
    return maximumCommandLength;
  }

  public static void setMaximumCommandLength(int maximumCommandLength) {
    MongoDbCollector.maximumCommandLength = maximumCommandLength;
  }

  public static String getDriverVersion(String version) {
    return MONGO_VERSION_AGGREGATOR.getVersion();
  }

  public static boolean is3xxVersion() {
    return MONGO_VERSION_AGGREGATOR.is3xxVersion();
  }

  public static boolean is4xxVersion() {
    return MONGO_VERSION_AGGREGATOR.is4xxVersion();
  }

  public static void setDriverVersion(String version) {
    MONGO_VERSION_AGGREGATOR.setVersion(version);
  }

  /**
   * Returns the threshold parsed by the connection aggregator, which is 1 unless configured.
   */
  public static int getTimeSpanThreshold() {
    return MONGO_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
  }

  @Override
  public void parseParameter(Map<String, String> parameters) {
    // Only the connection and client aggregators receive parameters here.
    MONGO_CONNECTION_AGGREGATOR.parseParameters(parameters);
    MONGO_CLIENT_AGGREGATOR.parseParameters(parameters);
  }

  @Override
  public String getCollectorName() {
    return "MongoDb";
  }

}
