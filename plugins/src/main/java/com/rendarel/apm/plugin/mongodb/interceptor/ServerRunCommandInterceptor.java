/*
 * Tracks the server node that a MongoDB call runs against. It is a helper that the protocol
 * interceptors call, not an Interceptor itself. onStart records the node start and tags the
 * current span with the server address and type, while onError and onFinally report the failure
 * and the end for that node. Each method checks that the collector is enabled and logs exceptions
 * instead of rethrowing them.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.connection.ServerType;

public class ServerRunCommandInterceptor {

  public static void onStart(String serverAddr, ServerType serverType) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        // The span is fetched first. If none is active, node statistics are still recorded, just
        // without tags.
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        MongoDbCollector.nodeOnStart(serverAddr, serverType);
        if (spanEvent != null) {
          spanEvent.addTag("ServerAddress", serverAddr);
          // A null server type throws here, after node start is already recorded. The exception is
          // only logged.
          spanEvent.addTag("ServerType", serverType.name());
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  public static void onError() {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        MongoDbCollector.nodeOnError(TraceCollector.getTraceId());
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  public static void onFinally() {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        MongoDbCollector.nodeOnFinally();
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
