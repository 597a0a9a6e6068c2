/*
 * Starts tracing an election request. It opens a span tagged with endpoints read from the
 * intercepted object's attribute map, marks this thread's service type as ELECTION and parses the
 * first argument for a request type. When a type is found, a collector request is started and its
 * context records the service type. Both that context and the span are saved on the second
 * argument's attribute map for a response-side hook. onFinally only calls
 * TraceCollector.onFinally(false), so the span is not ended here.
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

public class ElectionRequestInterceptor implements Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "Jetcd");
        String endpoints = ((String) TransformAccessUtils.getFromLopsAttributeMap(object, "endpoints"));
        if (spanEvent != null) {
          spanEvent.addTag("endpoints", endpoints);
        }
        JetcdServiceType serviceType = JetcdServiceType.ELECTION;
        // Left on the thread for later hooks, and ClientOuterExecutionInterceptor reads and then
        // clears this value.
        JetcdContext.SERVICE_TYPE_LOCAL.set(serviceType);
        String requestType = RequestProcessHelper.parseAndProcessRequest(args[0], spanEvent, JetcdServiceType.ELECTION);
        // With a null request type, no collector request is started and nothing is saved for the
        // response side.
        if (requestType != null) {
          Map<String, Object> context = JetcdCollector.onRequestStartAsync(endpoints, requestType);
          // Stored under serviceType, the key Client05xOldExecutionInterceptor reads back from
          // this context.
          context.put("serviceType", serviceType);
          // State is only handed over when a second argument exists and can carry attributes.
          if (args.length >= 2 && args[1] instanceof TransformAccess) {
            TransformAccessUtils.saveToLopsAttributeMap(args[1], "collectorContext", context);
            if (spanEvent != null) {
              TransformAccessUtils.saveToLopsAttributeMap(args[1], "spanEvent", spanEvent);
            }
          }
        }
      }
    } catch (Exception electionRequestException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionRequestException);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {
  }


  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        // Passes false, leaving the span saved on the argument to be ended when the response is
        // handled.
        TraceCollector.onFinally(false);
      }
    } catch (Exception electionRequestException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionRequestException);
    }
  }
}
