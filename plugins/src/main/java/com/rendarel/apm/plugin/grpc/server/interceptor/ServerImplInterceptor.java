/*
 * Starts the server-side trace when a stream is created. Trace headers come from args[2], the
 * request Metadata, and the method name from args[1]. These feed a StartTraceRequest and
 * SeverCollector.onStart. The resulting span event, gtrace id, user flag and collector context are
 * packed into one map. That map is handed on both through GRPCContext.TRACE_MAP_THREADLOCAL, for a
 * constructor interceptor to pick up, and as the Lops attribute of args[0].
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.server.collector.GRPCSampleFilter;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import io.grpc.Metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务端创建流时拦截，根据请求头开启调用链与采集
 */
public class ServerImplInterceptor implements
    Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args, String className, String method) {
    try {
      if (SeverCollector.INSTANCE.isEnable()) {
        String methodName = (String) args[1];
        Metadata metadata = (Metadata) args[2];
        // Metadata.get returns null for an absent header, so any of these values may be null and
        // is passed on as such.
        String domainId = metadata.get(
            Metadata.Key.of(Headers.DOMAIN_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String domainType = metadata.get(
            Metadata.Key.of(Headers.DOMAIN_TYPE.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String traceId = metadata.get(
            Metadata.Key.of(Headers.TRACE_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String spanId = metadata.get(
            Metadata.Key.of(Headers.SPAN_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String sourceEventId = metadata.get(
            Metadata.Key.of(Headers.SOURCE_EVENT_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String envId = metadata.get(
            Metadata.Key.of(Headers.ENV_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String gtraceId = metadata.get(
            Metadata.Key.of(Headers.GTRACE_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER));
        String userFlag = metadata.get(
            Metadata.Key.of(Headers.USER_FLAG.getValue(), Metadata.ASCII_STRING_MARSHALLER));

        StartTraceRequest startTraceRequest =
            new StartTraceRequest(className, method, traceId, spanId, gtraceId);
        startTraceRequest.setKind("GRPCServer");
        startTraceRequest.setSource(methodName);
        startTraceRequest.setRealSource(methodName);
        startTraceRequest.setSourceEventId(sourceEventId);
        startTraceRequest.setDomainId(domainId);
        startTraceRequest.setDomainType(domainType);
        startTraceRequest.setSampleFilter(new GRPCSampleFilter());
        SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
        // The caller's env id is kept only when isSameDomain accepts its domain id and type.
        // Otherwise collection starts with a null env id.
        if (!TraceCollector.isSameDomain(domainId, domainType)) {
          envId = null;
        }
        Map<String, Object> context = SeverCollector.onStart(methodName, envId);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("spanEvent", spanEvent);
        // The gtrace id is read back from the collector's thread local after
        // TraceCollector.onStart rather than taken from the header. The user flag comes straight
        // from the header.
        map.put("gtraceId", TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
        map.put("userFlag", userFlag);
        map.put("serverCollectorContext", context);
        GRPCContext.TRACE_MAP_THREADLOCAL.set(map);

        if(args[0] instanceof TransformAccess){
          ((TransformAccess)args[0]).setLopsAttribute(map);
        }
        // This runs after the map is built, so every value read from the collector's thread locals
        // is captured before the clear.
        TraceCollector.clear();
      }
    } catch (Exception e) {
      // Any exception is logged and swallowed, and an empty array is returned either way, so a
      // tracing failure is not thrown into the intercepted call.
      LogFactory.getLogger().log(Level.SEVERE, "streamCreated onStart error", e);
    }
    return new Object[]{};
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String method) {
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String className, String method) {
  }
}
