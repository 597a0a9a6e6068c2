/*
 * Records a MongoDB legacy-protocol execution as a trace span and as MongoDB and per-server
 * statistics. Each of onStart, onError and onFinally first checks that the collector is enabled.
 * It then calls a public static worker and logs any exception instead of rethrowing it.
 * ProtocolExecutionInterceptor calls the same workers directly. The start worker opens the span,
 * adds namespace and command tags and starts collector and node timing. The error worker reports
 * the failure to each of these. The finally worker counts returned documents or written records,
 * then closes the collector, node and span in that order.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.MongoContext;
import com.rendarel.apm.plugin.mongodb.MongoStatsConfig;
import com.rendarel.apm.plugin.mongodb.MongoUtils;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.BulkWriteResult;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerType;

import java.util.List;

/**
 * 老协议拦截器
 */
public class LegacyProtocolExecutionInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        legacyProtocolOnStart(target, args, className, methodName);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    return new Object[0];
  }

  /**
   * Expects args[0] to be the protocol object and the target's first attribute to be the
   * connection. The statsArgs array from MongoContext holds the namespace at 0, the command at 1
   * and the original command at 2.
   */
  public static void legacyProtocolOnStart(Object target, Object[] args, String className,
      String methodName) throws Exception {
    String[] statsArgs = MongoContext.buildStatsArgs();

    // The protocol name is the class simple name cut before "Protocol", e.g. QueryProtocol becomes
    // Query. Because the test is index > 0, a name that starts with "Protocol" or lacks it stays
    // unchanged.
    String protocolName = args[0].getClass().getSimpleName();
    int index = protocolName.indexOf("Protocol");
    if (index > 0) {
      protocolName = protocolName.substring(0, index);
    }
    // When the context supplied no namespace ("?"), the protocol's first exposed attribute
    // supplies it, if there is one.
    if (statsArgs[0].equals("?") && args[0] instanceof AttributeAccess) {
      AttributeAccess attributeAccess = (AttributeAccess) args[0];
      Object[] attribute = attributeAccess.getLopsFileds();
      if (attribute != null && attribute.length > 0) {
        statsArgs[0] = attribute[0].toString();
      }
    }
    // The protocol name wraps the command text, e.g. protocol Query and command X give "Query:
    // {X}".
    statsArgs[1] = protocolName + ": {" + statsArgs[1] + "}";
    SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "MongoDb");
    AttributeAccess withConn = (AttributeAccess) target;
    // Server address and type are read from the target's first attribute. This happens after the
    // span is opened, so a failure here is only logged by onStart.
    Object conn = withConn.getLopsFileds()[0];
    ConnectionDescription connectionDescription = MongoUtils.getConnectionDescription(conn);
    String serverAddr = connectionDescription.getServerAddress().toString();
    ServerType serverType = connectionDescription.getServerType();
    MongoDbCollector.onStart(statsArgs[0], statsArgs[1], serverAddr);
    // Node statistics start after the collector start and are closed after it in the finally
    // worker.
    ServerRunCommandInterceptor.onStart(serverAddr, serverType);
    if (spanEvent != null) {
      spanEvent.addTag("namespace", statsArgs[0]);
      spanEvent.addTag("command", statsArgs[1]);
      // The original command tag is added only when parsing is switched on in the config and the
      // context supplied one.
      if (MongoStatsConfig.isParseOriginalCommand && statsArgs[2] != null) {
        spanEvent.addTag("original command", protocolName + ": {" + statsArgs[2] + "}");
      }
    }
  }

  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        legacyProtocolOnError(target, args, throwable, className, methodName);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  public static void legacyProtocolOnError(Object target, Object[] args, Throwable throwable,
      String className, String methodName) {
    MongoDbCollector.onException(throwable);
    MongoDbCollector.onError(TraceCollector.getTraceId());
    ServerRunCommandInterceptor.onError();
    TraceCollector.onError(throwable);
  }

  @Override
  public void onFinally(Object target, Object[] args, Object ret, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        legacyProtocolOnFinally(target, args, ret, className, methodName);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  public static void legacyProtocolOnFinally(Object target, Object[] args, Object ret,
      String className, String methodName) {
    // Both counts stay zero unless ret is one of the three result kinds. Zero counts add no tags
    // but are still passed to the collector.
    int queryCount = 0;
    int updateCount = 0;
    if (ret instanceof AttributeAccess) {
      Object[] lopsFileds = ((AttributeAccess) ret).getLopsFileds();
      // A result that exposes attributes is read as a list of documents held in its first
      // attribute, so the list size becomes the query count.
      List cursorResults = (List) lopsFileds[0];
      queryCount = cursorResults.size();
    } else if (ret instanceof BulkWriteResult) {
      BulkWriteResult bulkWriteResult = (BulkWriteResult) ret;
      if (bulkWriteResult.isAcknowledged()) {
        // Sum of inserted, removed and modified (when available), e.g. 2 + 1 + 3 = 6. Upserts are
        // not counted.
        updateCount = bulkWriteResult.getInsertedCount() + bulkWriteResult.getRemovedCount()
            + (bulkWriteResult.isModifiedCountAvailable() ? bulkWriteResult.getModifiedCount() : 0);
      }
    } else if (ret instanceof com.mongodb.bulk.BulkWriteResult) {
      com.mongodb.bulk.BulkWriteResult bulkWriteResult = (com.mongodb.bulk.BulkWriteResult) ret;
      // Same sum for the bulk result type in the bulk package, which calls removals deleted. An
      // unacknowledged write leaves the count at zero.
      if (bulkWriteResult.wasAcknowledged()) {
        updateCount = bulkWriteResult.getInsertedCount() + bulkWriteResult.getDeletedCount()
            + (bulkWriteResult.isModifiedCountAvailable() ? bulkWriteResult.getModifiedCount() : 0);
      }
    }
    SpanEvent spanEvent = TraceCollector.getSpanEvent();
    if (spanEvent != null) {
      if (queryCount != 0) {
        spanEvent.addTag("query count", String.valueOf(queryCount));
      }
      if (updateCount != 0) {
        spanEvent.addTag("update count", String.valueOf(updateCount));
      }
    }
    MongoDbCollector.incrementQueryCount(queryCount);
    MongoDbCollector.incrementUpdateCount(updateCount);

    // The closes run in order: collector, then node, then trace span.
    MongoDbCollector.onFinally();
    ServerRunCommandInterceptor.onFinally();
    TraceCollector.onFinally();
  }

}
