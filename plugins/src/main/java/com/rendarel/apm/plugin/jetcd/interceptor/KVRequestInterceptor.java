/*
 * Prepares tracing for a jetcd KV request at its start. It tags the thread's current span with the
 * client endpoints and records the KV service type in a thread-local. It then lets
 * RequestProcessHelper classify the first argument and, when a request type comes back, renames
 * the span and opens an asynchronous collector context kept in a thread-local. The error and
 * finally hooks are empty, so nothing in this class ends a span or clears those thread-locals.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import java.util.Map;

public class KVRequestInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // Any exception is caught and logged at SEVERE so that tracing does not fail the traced
        // call, and an empty array is returned on every path.
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return new Object[0];
            }
            
            // Add a tag with the key "endpoints" and a value of the endpoints string to the SpanEvent.
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            String endpoints = (String) TransformAccessUtils.getFromLopsAttributeMap(target, "endpoints");
            if (spanEvent != null) {
                spanEvent.addTag("endpoints", endpoints);
            }

            JetcdServiceType serviceType = JetcdServiceType.KV;
            JetcdContext.SERVICE_TYPE_LOCAL.set(serviceType);
            
            // At least one argument is expected here. A null type skips both the span rename and
            // the collector context.
            String type = RequestProcessHelper.parseAndProcessRequest(args[0], spanEvent, JetcdServiceType.KV);
            if (type != null) {
                if (spanEvent != null) {
                    // A span method named m with request type t becomes m(t).
                    spanEvent.setMethod(spanEvent.getMethod() + "(" + type + ")");
                }

                Map<String, Object> context = JetcdCollector.onRequestStartAsync(endpoints, type);
                // The service type travels inside the context map as well as in
                // SERVICE_TYPE_LOCAL.
                context.put("serviceType", serviceType);
                JetcdContext.COLLECTOR_CONTEXT_LOCAL.set(context);
            }
        } catch (Exception kvRequestException) {
            LogFactory.getLogger().log(Level.SEVERE, "", kvRequestException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
    }

}
