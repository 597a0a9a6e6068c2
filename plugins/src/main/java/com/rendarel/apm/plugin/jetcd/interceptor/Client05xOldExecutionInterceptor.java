/*
 * Traces a synchronous jetcd execute call. onStart opens a span with a fixed "execute" method name
 * and kind "Jetcd". onError reports the throwable to the collector and the trace and counts a
 * request error against this thread's collector context. onFinally parses the result into the
 * current span by the context's service type, closes the collector request, ends the span and
 * clears the context. Each hook logs its own exceptions at SEVERE instead of throwing.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import java.util.Map;

public class Client05xOldExecutionInterceptor implements Interceptor {
  /**
   * Used as the span method name in place of the intercepted method's own name.
   */
  private static final String METHOD_NAME = "execute";

  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        TraceCollector.onStart(className, METHOD_NAME, "Jetcd");
      }
    } catch (Exception Client05xOldExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", Client05xOldExecutionException);
    }
    // Nothing is handed from onStart to the later hooks.
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        // The context is set before the call on this thread and is passed on as found, with the
        // current trace id.
        Map<String, Object> context = JetcdContext.COLLECTOR_CONTEXT_LOCAL.get();
        JetcdCollector.onException(e);
        JetcdCollector.onRequestErrorAsync(context, TraceCollector.getTraceId());
        TraceCollector.onError(e);
      }

    } catch (Exception Client05xOldExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", Client05xOldExecutionException);
    }
  }

  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {

        Map<String, Object> context = JetcdContext.COLLECTOR_CONTEXT_LOCAL.get();
        // Without a context, no result parsing or collector close happens, but the span is still
        // ended below.
        if (context != null) {
          JetcdServiceType serviceType = (JetcdServiceType) context.get("serviceType");
          ResponseProcessHelper.parseAndProcessRequest(result, TraceCollector.getSpanEvent(), serviceType);
          JetcdCollector.onRequestFinallyAsync(context,TraceCollector.getTraceId());
        }
        TraceCollector.onFinally();
        // Cleared after the span ends so the next call on this thread does not see this call's
        // context.
        JetcdContext.COLLECTOR_CONTEXT_LOCAL.remove();
      }
    } catch (Exception Client05xOldExecutionException) {
      LogFactory.getLogger().log(Level.SEVERE, "", Client05xOldExecutionException);
    }
  }
}
