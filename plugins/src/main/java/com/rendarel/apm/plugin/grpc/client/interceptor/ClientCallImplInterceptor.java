/*
 * Instruments ClientCallImpl to measure each outgoing gRPC call and propagate trace context. On
 * start it adopts the span event opened by ClientCalls and writes environment, domain and trace
 * headers into the outgoing Metadata. It also starts method statistics and stores everything in a
 * map attached to the call instance. On closeObserver it reads that map back to record errors and
 * elapsed time and to finish the span, so the two hooks share state only through the instance
 * attribute.
 */
package com.rendarel.apm.plugin.grpc.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.client.collector.ClientCollector;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.util.HashMap;
import java.util.Map;

public class ClientCallImplInterceptor implements Interceptor {

    public Object[] onStart(Object instance, Object[] args, String className, String methodName) {
        // Both start and closeObserver are routed here, so the method name picks the hook.
        if (ClientCollector.INSTANCE.isEnable() && "start".equals(methodName)) {
            // Must run before the attribute is read below, so a fresh call gets its span event map
            // first.
            saveSpanEvent(instance);
            // args[1] is the Metadata of start(Listener, Metadata); identity headers are written
            // whether or not tracing data exists.
            Metadata headers = (Metadata) args[1];
            
            // 将环境和域信息写入请求头
            headers.put(Metadata.Key.of(Headers.ENV_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), String.valueOf(IdentityConfigManager.getEnvId()));
            headers.put(Metadata.Key.of(Headers.DOMAIN_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), String.valueOf(IdentityConfigManager.getDomainId()));
            headers.put(Metadata.Key.of(Headers.DOMAIN_TYPE.getValue(), Metadata.ASCII_STRING_MARSHALLER), String.valueOf(IdentityConfigManager.getDomainType()));

            if (instance instanceof AttributeAccess && instance instanceof TransformAccess) {
                // Index 0 holds the "method" field requested by ClientCallImplListener.
                Object[] fileds = ((AttributeAccess) instance).getLopsFileds();
                if (fileds.length > 0 && fileds[0] instanceof MethodDescriptor) {
    
                    String fullMethodName = ((MethodDescriptor) fileds[0]).getFullMethodName();
                    Map<String, Object> collectorMap = ClientCollector.onStart(fullMethodName);
                    // Stored even when ClientCollector.onStart returned null; closeObserver then
                    // skips the statistics.
                    saveCollectorMap(instance, collectorMap);
                    
                    SpanEvent spanEvent = null;
                    String gtraceId = null;
                    String userFlag = null;
                    // Re-read after saveSpanEvent and saveCollectorMap, so the map may have come
                    // from this call or from a DelayedClientCall via setRealCall, or it may hold
                    // only the collector context.
                    Object eventObject = ((TransformAccess) instance).getLopsAttribute();
                    if (eventObject != null && eventObject instanceof Map) {
                        spanEvent = (SpanEvent) ((Map<String, Object>) eventObject).get(GRPCContext.EVENT_KEY);
                        gtraceId = (String) ((Map<String, Object>) eventObject).get(GRPCContext.GTRACEID_KEY);
                        userFlag = (String) ((Map<String, Object>) eventObject).get(GRPCContext.USER_FLAG_KEY);
                    }
                    
                    if (spanEvent != null) {
                        spanEvent.addTag("fullMethodName", fullMethodName);
                        // The callee gets a new child span id, while the trace id and this event's
                        // id travel unchanged.
                        String nextSpanId = spanEvent.generateNextSpanId();
                        String traceId = spanEvent.getTraceId();
                        headers.put(Metadata.Key.of(Headers.TRACE_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), traceId);
                        headers.put(Metadata.Key.of(Headers.SPAN_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), nextSpanId);
                        headers.put(Metadata.Key.of(Headers.SOURCE_EVENT_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), spanEvent.getEventId());
                    }
                    // Blank global trace ids and user flags are not sent.
                    if (!StringUtils.isBlank(gtraceId)) {
                        headers.put(Metadata.Key.of(Headers.GTRACE_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER), gtraceId);
                    }
                    if (!StringUtils.isBlank(userFlag)) {
                        headers.put(Metadata.Key.of(Headers.USER_FLAG.getValue(), Metadata.ASCII_STRING_MARSHALLER), userFlag);
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void saveCollectorMap(Object instance, Map<String, Object> collectorMap) {
        if (instance instanceof TransformAccess) {
            Object attribute = ((TransformAccess) instance).getLopsAttribute();
            Map<String, Object> map = null;
            if (attribute != null && attribute instanceof Map) {
                map = (Map) attribute;
            }
            if (map == null) {
                map = new HashMap<String, Object>();
                ((TransformAccess) instance).setLopsAttribute(map);
            }
            map.put(GRPCContext.CLIENT_CONTEXT, collectorMap);
        }
    }

    /**
     * Only adopts the current span event when it was opened for io/grpc/stub/ClientCalls and the
     * call has no attribute yet; a map copied from a DelayedClientCall is left as it is. The
     * global trace id and user flag are the current thread's values at start.
     */
    private void saveSpanEvent(Object instance) {
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (spanEvent != null && instance instanceof TransformAccess && "io/grpc/stub/ClientCalls".equals(spanEvent.getClassName())) {
            Object attribute = ((TransformAccess) instance).getLopsAttribute();
            if (attribute == null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(GRPCContext.EVENT_KEY, spanEvent);
                map.put(GRPCContext.GTRACEID_KEY, TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
                map.put(GRPCContext.USER_FLAG_KEY, TraceCollector.USER_FLAG_THREAD_LOCAL.get());
                ((TransformAccess) instance).setLopsAttribute(map);
            }
        }
    }

    @Override
    public void onError(Object instance, Object[] args, Throwable t, String className, String methodName) {

    }

    public void onFinally(Object instance, Object[] args, Object rv, String className, String methodName) {
        if (ClientCollector.INSTANCE.isEnable() && "closeObserver".equals(methodName)) {
            // The args are (Listener, Status, Metadata); the env id is read from this Metadata and
            // is null when the header is absent.
            Status status = (Status) args[1];
            Metadata metadata = (Metadata) args[2];
            String envId = metadata.get(Metadata.Key.of(Headers.ENV_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));

            if (instance instanceof TransformAccess) {
                SpanEvent spanEvent = null;
                Map<String, Object> map = null;
                Object eventObject = ((TransformAccess) instance).getLopsAttribute();
                if (eventObject != null && eventObject instanceof Map) {
                    spanEvent = (SpanEvent) ((Map<String, Object>) eventObject).get(GRPCContext.EVENT_KEY);
                    map = (Map<String, Object>) ((Map<String, Object>) eventObject).get(GRPCContext.CLIENT_CONTEXT);
                }
                // gRPC
                if (map != null) {
                    // The error is counted before onFinally records elapsed time, so a failed call
                    // adds to the error count and still has its time recorded.
                    if (!status.isOk()) {
                        ClientCollector.onError(map);
                    }
                    ClientCollector.onFinally(envId, map);
                }
                // dapper
                if (spanEvent != null) {
                    // The status code name is tagged on each span finished here. A non-OK status
                    // also passes its cause to TraceCollector.onError before the span is closed.
                    spanEvent.addTag("code", String.valueOf(status.getCode().name()));
                    if (!status.isOk()) {
                        TraceCollector.onError(spanEvent, status.getCause());
                    }
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
            }
        }
    }
}
