/*
 * Opens a span around the outer execute call and hands state to the second argument's attribute
 * map so a later hook can finish the request. onStart starts the span and stores it under
 * "spanEvent". onFinally copies this thread's service type and collector context under
 * "serviceType" and "collectorContext", calls TraceCollector.onFinally(false) and then clears both
 * thread-locals. Those thread-locals must have been set earlier on the same thread for anything
 * useful to be copied.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import java.util.Map;

public class ClientOuterExecutionInterceptor implements Interceptor {
  /**
   * Fixed span method name, used instead of the intercepted method's name.
   */
  private static final String METHOD_NAME = "execute";

  @Override

  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        SpanEvent spanEvent = TraceCollector.onStart(className, METHOD_NAME, "Jetcd");
        // The span is only handed over when the second argument can carry attributes; otherwise it
        // is just started.
        if (args[1] instanceof TransformAccess) {
          TransformAccessUtils.saveToLopsAttributeMap(args[1], "spanEvent", spanEvent);
        }
      }
    } catch (Exception clientOuterExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", clientOuterExecutionException);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {

        if (args[1] instanceof TransformAccess) {
          JetcdServiceType requestType = JetcdContext.SERVICE_TYPE_LOCAL.get();
          Map<String, Object> collectorContext = JetcdContext.COLLECTOR_CONTEXT_LOCAL.get();
          // Values are copied as found, so a null thread-local is stored as null.
          TransformAccessUtils.saveToLopsAttributeMap(args[1], "serviceType", requestType);
          TransformAccessUtils.saveToLopsAttributeMap(args[1], "collectorContext", collectorContext);
        }
        // Passes false rather than fully closing, leaving the span available under spanEvent on
        // the argument.
        TraceCollector.onFinally(false);
        // Cleared only after copying, so these values do not leak into later calls on this thread.
        JetcdContext.SERVICE_TYPE_LOCAL.remove();
        JetcdContext.COLLECTOR_CONTEXT_LOCAL.remove();
      }
    } catch (Exception clientOuterExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", clientOuterExecutionException);
    }

  }
}
