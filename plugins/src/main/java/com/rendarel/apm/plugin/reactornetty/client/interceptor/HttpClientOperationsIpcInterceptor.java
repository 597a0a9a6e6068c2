/*
 * Propagates tracing context on an outgoing Reactor Netty HTTP request using a SpanEvent stashed
 * on the Netty HttpHeaders argument through TransformAccess. onStart consumes that stash and makes
 * it the current span. It then opens a client span and writes trace, identity, tag and
 * OpenTelemetry headers into the same HttpHeaders. onFinally resets the per-thread trace values
 * and ends the span.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClientOperationsIpcInterceptor implements Interceptor {

  private static final Logger LOGGER = LogFactory.getLogger();

  @Override
  public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
    HttpHeaders httpHeaders = (HttpHeaders) arguments[0];
    if (httpHeaders instanceof TransformAccess) {
      SpanEvent spanEvent = (SpanEvent) ((TransformAccess) httpHeaders).getLopsAttribute();
      ((TransformAccess) httpHeaders).setLopsAttribute(null);
      if (spanEvent != null) {
        // The stashed span becomes this thread's current span before TraceCollector.onStart runs;
        // if onStart returns null, no headers are written at all.
        TraceCollector.setSpanEvent(spanEvent);
        spanEvent = TraceCollector.onStart(className, methodName,HttpClientType.Nettyclient.name());
        if(spanEvent != null)
        {
          spanEvent.setAsync(true);
          // A fresh span id is generated and sent as SPAN_ID, while TRACE_ID carries the existing
          // trace id unchanged.
          String spanId = spanEvent.generateNextSpanId();
          String traceId = spanEvent.getTraceId();
          httpHeaders.set(Headers.TRACE_ID.getValue(), traceId);
          String gTraceId = TraceCollector.getVirtualTraceId();
          // The global trace id header is written only when the thread's virtual trace id is
          // non-blank, yet its value is taken from the span.
          if(!StringUtils.isBlank(gTraceId))
          {
            httpHeaders.set(Headers.GTRACE_ID.getValue(), spanEvent.getGlobalTraceId());
          }
          //设置生成的client服务端的SPAN_ID
          httpHeaders.set(Headers.SPAN_ID.getValue(), spanId);
          //设置SOURCE_EVENT_ID
          httpHeaders.set(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
          if(spanEvent.hasSamplingPolicy() )
          {
            httpHeaders.set(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
          }
          //用户标签
          String userFlag = TraceCollector.getUserFlag();
          if(!StringUtils.isBlank(userFlag))
          {
            httpHeaders.set(Headers.USER_FLAG.getValue(), userFlag);
          }
          List<String> txNames = TransactionCollector.getTxName();
          if(txNames != null && txNames.size() > 0)
          {
            httpHeaders.set(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txNames));
          }
          // Identity headers are written whenever a span exists, as decimal strings from
          // String.valueOf.
          httpHeaders.set(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
          httpHeaders.set(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
          httpHeaders.set(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

          //openTelemetry
          Map<String, String> headeraMap = new HashMap<String,String>();
          TraceCollector.injectHeader(headeraMap,spanEvent.getOtelSpan());
          if (!headeraMap.isEmpty()) {
            headeraMap.forEach((k,v) -> httpHeaders.set(k,v));
          }

        }
      }
    }

    return null;
  }

  @Override
  public void onError(Object target, Object[] arguments, Throwable throwable, String className, String method) {

  }

  @Override
  public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
    try {
      // Cleanup runs only with the collector enabled and a TransformAccess headers argument, the
      // same type onStart checks; it always passes 200 to TraceCollector.onFinally.
      if (HttpClientCollector.INSTANCE.isEnable() && arguments[0] instanceof TransformAccess) {
        //clean
        TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
        TraceCollector.POLICY_ID_THREAD_LOCAL.set(null);
        TransactionCollector.clear();
        TraceCollector.onFinally(200);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
