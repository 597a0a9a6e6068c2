/*
 * Carries a reactor-netty server request's trace over to a later operation on the same connection.
 * onStart reads the RequestContext stored by HttpServerHandleInterceptor, restores its span and
 * opens a trace entry for the intercepted method, and also sets the global trace id and user flag
 * thread-locals. onFinally closes that entry and clears the trace collector.
 */
package com.rendarel.apm.plugin.reactornetty.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

/**
 * 从请求上下文中恢复reactor-netty服务端请求的调用链信息
 */

public class HttpServerOperationsInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object obj, Object[] args, String targetTypeName,
      String targetMethodName) {
    // 关联之前的请求信息
    if (obj instanceof TransformAccess) {
      Object requestContext = ((TransformAccess)obj).getLopsAttribute();
      if (requestContext != null && requestContext instanceof RequestContext) {
        SpanEvent spanEvent = ((RequestContext)requestContext).getSpanEvent();
        if (spanEvent != null) {
          TraceCollector.setSpanEvent(spanEvent);
          TraceCollector.onStart(targetTypeName, targetMethodName, WebContainerType.ReactorNetty.name());
        }
        // Set even when the stored span is null, so the global trace id and user flag still reach
        // this thread.
        TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(((RequestContext)requestContext).getgTraceId());
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(((RequestContext)requestContext).getUserFlag());
      }
    }
    // Returns an empty array, not null.
    return new Object[0];
  }

  @Override
  public void onError(Object obj, Object[] args, Throwable ex, String targetTypeName,
      String targetMethodName) {

  }

  @Override
  public void onFinally(Object obj, Object[] args, Object res, String targetTypeName,
      String targetMethodName) {
    // 结束关联的trace并清空
    if (obj instanceof TransformAccess) {
      Object requestContext = ((TransformAccess)obj).getLopsAttribute();
      // The attribute is left on the connection so the disconnect handling can still report the
      // request.
      if (requestContext != null && requestContext instanceof RequestContext) {
        SpanEvent spanEvent = ((RequestContext)requestContext).getSpanEvent();
        if (spanEvent != null) {
          // Only a restored span had an entry opened in onStart, so only that case is finished
          // here.
          TraceCollector.onFinally();
        }
        TraceCollector.clear();
      }
    }
  }
}
