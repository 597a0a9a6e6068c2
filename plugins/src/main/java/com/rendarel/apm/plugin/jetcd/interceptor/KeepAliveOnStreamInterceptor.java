/*
 * Wraps each keep-alive stream event in a span of its own and feeds the jetcd collector. onStart
 * builds a source string from the target's observer list plus the method name and notifies the
 * collector. It then saves the thread's current span, starts a new span, and either tags it from a
 * response argument or records a Throwable argument as an error. onError records a thrown
 * exception. onFinally must run after onStart on the same thread: it closes the span with 200 or
 * 500, restores the saved span, and clears the thread-locals that carry state between the three
 * hooks.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdConfig;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.api.LeaseKeepAliveResponse;
import io.grpc.stub.StreamObserver;

import java.util.List;

/**
 * Traces each keep-alive stream event in its own span. The span source is built from the class names
 * of the registered observers, truncated to the configured primary key length limit.
 */

public class KeepAliveOnStreamInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return new Object[0];
            }
            // get lops fields
            AttributeAccess accessor = (AttributeAccess) target;
            // The first field of the target must be the list of keep-alive observers. If the cast
            // fails, the exception is caught and logged, and no span is started.
            Object[] fileds = accessor.getLopsFileds();
            
            // construct
            @SuppressWarnings("unchecked")
            List<StreamObserver<LeaseKeepAliveResponse>> leaseAsyncKeepAliveObservers = (List<StreamObserver<LeaseKeepAliveResponse>>) fileds[0];
            // An empty observer list gives a source of just "#" followed by the method name.
            String url = constructUrlFromObservers(leaseAsyncKeepAliveObservers) + "#" + methodName;
            
            // jetcd collector
            JetcdCollector.onKeepAliveStart(url);

            // save parent spanEvent
            SpanEvent parentSpanEvent = TraceCollector.getSpanEvent();
            if (parentSpanEvent != null) {
                // The span is saved so that onFinally can make it current again once the
                // keep-alive span closes. With no current span, nothing is saved and nothing is
                // restored.
                JetcdContext.SAVED_SPANEVENT_LOCAL.set(parentSpanEvent);
            }
            
            StartTraceRequest traceRequest = new StartTraceRequest(className, methodName, null,
                null, null);
            traceRequest.setRealSource(url);
            traceRequest.setSource(url);
            traceRequest.setKind("Jetcd");
            traceRequest.setSampleFilter(new JetcdKeepAliveSampleFilter());
            
            // spanEvent may be null. In that case the response tagging below returns without
            // tagging.
            SpanEvent spanEvent = TraceCollector.onStart(traceRequest);

            if (args.length >= 1) {
                if (args[0] instanceof LeaseKeepAliveResponse) {
                    LeaseKeepAliveResponse response = (LeaseKeepAliveResponse) args[0];
                    addTag4LeaseKeepAliveResponse(response, spanEvent);
                } else if (args[0] instanceof Throwable) {
                    Throwable throwable = (Throwable) args[0];
                    TraceCollector.onError(throwable);
                    // jetcd collector
                    JetcdCollector.onException(throwable);
                    
                    JetcdContext.HAS_ERROR_LOCAL.set(Boolean.TRUE);
                }
            }

        } catch (Exception keepaliveOnStreamException) {
            LogFactory.getLogger().log(Level.SEVERE, "", keepaliveOnStreamException);
        }

        return new Object[0];
    }

    /**
     * Concatenates observer class names with no separator. It stops at the first name that pushes
     * the length past the limit, cuts to the limit and appends "...". Example: with a limit of 10
     * and two observers of class a.b.Foo, the builder reaches 14 characters, is cut to a.b.Fooa.b
     * and becomes a.b.Fooa.b..., 13 characters. The result can therefore exceed the limit by
     * three.
     */
    private static String constructUrlFromObservers(List<StreamObserver<LeaseKeepAliveResponse>> leaseAsyncKeepAliveObservers) {

        StringBuilder sb = new StringBuilder();
        int lengthLimit = JetcdConfig.getPrimaryKeyLengthLimit();

        for (StreamObserver<LeaseKeepAliveResponse> o: leaseAsyncKeepAliveObservers) {
            String className = o.getClass().getName();
            sb.append(className);

            if (sb.length() > lengthLimit) {
                sb.setLength(lengthLimit);
                sb.append("...");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Adds the id and ttl of the response as tags.
     */
    private static void addTag4LeaseKeepAliveResponse(LeaseKeepAliveResponse response, SpanEvent spanEvent) {
        // A null response or span leaves the span untagged.
        if (response == null || spanEvent == null) {
            return;
        }

        long id = response.getID();
        long ttl = response.getTTL();

        spanEvent.addTag("id", String.valueOf(id));
        spanEvent.addTag("ttl", String.valueOf(ttl));
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return;
            }
            TraceCollector.onError(throwable);
            // jetcd collector
            JetcdCollector.onException(throwable);
            // Sets the flag that onFinally reads to choose the error path.
            JetcdContext.HAS_ERROR_LOCAL.set(Boolean.TRUE);
        } catch (Exception keepaliveOnStreamException) {
            LogFactory.getLogger().log(Level.SEVERE, "", keepaliveOnStreamException);
        }

    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return;
            }
            // The event counts as a success unless onStart or onError set the error flag.
            boolean isSuccess = !Boolean.TRUE.equals(JetcdContext.HAS_ERROR_LOCAL.get());
            // The span is read before TraceCollector.onFinally, so the trace id comes from the
            // span still current at this point.
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            if (!isSuccess) {
                JetcdCollector.onKeepAliveError(spanEvent==null? null:spanEvent.getTraceId());
            }
            JetcdCollector.onKeepAliveFinally();
            // The span is closed before the saved span is restored, so the keep-alive span is the
            // one finished.
            TraceCollector.onFinally(isSuccess? 200:500);
            // restore 
            if (JetcdContext.SAVED_SPANEVENT_LOCAL.get() != null) {
                TraceCollector.setSpanEvent(JetcdContext.SAVED_SPANEVENT_LOCAL.get());
            }
            // Both thread-locals are cleared every time, so a saved span or error flag cannot
            // carry over to the next stream event on this thread.
            JetcdContext.SAVED_SPANEVENT_LOCAL.remove();
            JetcdContext.HAS_ERROR_LOCAL.remove();
        } catch (Exception keepaliveOnStreamException) {
            LogFactory.getLogger().log(Level.SEVERE, "", keepaliveOnStreamException);
        }
    }

}
