/*
 * Prepares tracing for a jetcd lease request at its start. It adds the client endpoints as a tag
 * on the thread's current span and stores the LEASE service type in a thread-local. It then
 * classifies the first argument through RequestProcessHelper. For a recognised request, it appends
 * the type to the span method and opens an asynchronous collector context kept in a thread-local.
 * onError and onFinally do nothing.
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

public class LeaseRequestInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // Exceptions are caught and logged at SEVERE so that the traced call proceeds, and the
        // returned array is empty on every path.
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return new Object[0];
            }
            // Add a tag with the key "endpoints" and a value of the endpoints string to the SpanEvent.
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            // The endpoints tag is added before the request is classified, so it is present even
            // when no type is found.
            String endpoints = (String) TransformAccessUtils.getFromLopsAttributeMap(target, "endpoints");
            if (spanEvent != null) {
                spanEvent.addTag("endpoints", endpoints);
            }

            JetcdServiceType serviceType = JetcdServiceType.LEASE;
            JetcdContext.SERVICE_TYPE_LOCAL.set(serviceType);
            
            // At least one argument is expected. A null type leaves the span name unchanged and
            // opens no collector context.
            String type = RequestProcessHelper.parseAndProcessRequest(args[0], spanEvent, JetcdServiceType.LEASE);
            if (type != null) {
                if (spanEvent != null) {
                    // For example, a span method m with type t is renamed to m(t).
                    spanEvent.setMethod(spanEvent.getMethod() + "(" + type + ")");
                }

                Map<String, Object> context = JetcdCollector.onRequestStartAsync(endpoints, type);

                // The service type is put into the context map beside the one held in
                // SERVICE_TYPE_LOCAL.
                context.put("serviceType", serviceType);
                JetcdContext.COLLECTOR_CONTEXT_LOCAL.set(context);
            }
        } catch (Exception leaseRequestException) {
            LogFactory.getLogger().log(Level.SEVERE, "", leaseRequestException);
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
