/*
 * Finishes server-side tracing when a call is closed. args[0] is the gRPC Status and args[1] the
 * trailing Metadata, which receives the env id header. If the thread still holds the collector
 * context, the thread's trace is ended directly. Otherwise the span event and context are taken
 * from the map stored on the intercepted object. Both paths then run the collector's finish step
 * and clear the stored attribute.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import io.grpc.Metadata;
import io.grpc.Status;

import java.util.Map;

/**
 * 服务端关闭调用时拦截，写入环境标识并结束调用链与采集
 */
public class CloseInterceptor implements
    Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args, String className, String method) {
    if (SeverCollector.INSTANCE.isEnable()) {
      Status status = (Status) args[0];
      Metadata metadata = (Metadata) args[1];
      //设置响应头的值
      metadata.put(Metadata.Key.of(Headers.ENV_ID.getValue(), Metadata.ASCII_STRING_MARSHALLER),
          String.valueOf(IdentityConfigManager.getEnvId()));

      // Any status other than OK counts as an error. For example, Status.NOT_FOUND gives isError
      // true, tag "NOT_FOUND" and code value 5. A status without a cause skips
      // TraceCollector.onError.
      boolean isError = !status.isOk();
      Throwable throwable = status.getCause();
      if (SeverCollector.getContext() != null) {
        if (throwable != null) {
          TraceCollector.onError(throwable);
        }
        TraceCollector.addTag("status", status.getCode().name());
        TraceCollector.onFinally(status.getCode().value(), isError);
        if (object instanceof TransformAccess) {
          ((TransformAccess) object).setLopsAttribute(null);
        }
      } else if (object instanceof TransformAccess) {
        Object attributeObject = ((TransformAccess) object).getLopsAttribute();
        if (attributeObject != null && attributeObject instanceof Map) {
          Map attribute = (Map) attributeObject;

          SpanEvent spanEvent = (SpanEvent) attribute.get("spanEvent");
          Map serverCollectorContext = (Map)attribute.get("serverCollectorContext");

          // The stored context is installed first, so SeverCollector.onFinally below runs with
          // this call's context set on the thread.
          SeverCollector.setContext(serverCollectorContext);
          if(spanEvent != null) {
            spanEvent.addTag("status", status.getCode().name());
            TraceCollector.onFinallySpanEvent(status.getCode().value(), isError, spanEvent);
          }

          ((TransformAccess) object).setLopsAttribute(null);
        }
      }
      // These steps run after either branch, even when no stored map was found and no context was
      // installed.
      if(isError) {
        SeverCollector.onError();
      }
      SeverCollector.onFinally();
    }
    return null;
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String method) {
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String className, String method) {
  }
}
