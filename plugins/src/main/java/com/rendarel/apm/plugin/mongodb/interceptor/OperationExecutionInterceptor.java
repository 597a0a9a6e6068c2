/*
 * Publishes the operation being executed in MongoContext.OPERATION_LOCAL while the intercepted
 * call runs. onStart stores the operation and onFinally sets the value back to null, so a later
 * call does not see a stale operation. onError only reports the failure to the trace. Each hook
 * acts only while the MongoDB collector is enabled and logs any exception instead of rethrowing
 * it.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.MongoContext;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;

/**
 * 操作拦截器
 */
public class OperationExecutionInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        Object operation = args[0];
        // For an aggregate operation that exposes attributes, the object in its first attribute is
        // stored instead of the aggregate itself.
        if (operation.getClass().getSimpleName().contains("AggregateOperation")
            && operation instanceof AttributeAccess) {
          operation = ((AttributeAccess) operation).getLopsFileds()[0];
        }
        MongoContext.OPERATION_LOCAL.set(operation);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        TraceCollector.onError(throwable);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  @Override
  public void onFinally(Object target, Object[] args, Object ret, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        // Cleared whether the call succeeded or threw, since this hook runs in both cases.
        MongoContext.OPERATION_LOCAL.set(null);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
