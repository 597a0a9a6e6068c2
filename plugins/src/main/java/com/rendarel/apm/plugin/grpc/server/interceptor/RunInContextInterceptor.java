/*
 * Makes a stored trace map current for the duration of the intercepted call. onStart copies the
 * span event, gtrace id, user flag and collector context from the object's Lops attribute into
 * thread locals. onFinally resets all four to null. The map keys must match those written by
 * ServerImplInterceptor and SetListenerInterceptor.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import java.util.Map;

/**
 * 从被拦截对象上恢复调用链信息到当前线程
 */
public class RunInContextInterceptor implements Interceptor{
  @Override
  public Object[] onStart(Object object, Object[] args, String className, String method) {
    if(SeverCollector.INSTANCE.isEnable()) {
      if(object instanceof TransformAccess){
        Object attributeObject = ((TransformAccess)object).getLopsAttribute();
        // Nothing is restored when the attribute is missing or not a Map, which leaves the
        // thread's current values in place.
        if(attributeObject != null && attributeObject instanceof Map) {
          Map attribute = (Map) attributeObject;
          SpanEvent spanEvent = (SpanEvent) attribute.get("spanEvent");
          String gtraceId = (String) attribute.get("gtraceId");
          String userFlag = (String) attribute.get("userFlag");
          Map context = (Map)attribute.get("serverCollectorContext");

          TraceCollector.setSpanEvent(spanEvent);
          TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gtraceId);
          TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
          SeverCollector.setContext(context);
        }
      }
    }
    return null;
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String method) {
    // Cleanup uses the same Map check as the restore but not the enable flag. Values are therefore
    // reset even if collection was switched off between the two calls.
    if(object instanceof TransformAccess){
      Object attributeObject = ((TransformAccess)object).getLopsAttribute();
      if(attributeObject instanceof Map) {
        TraceCollector.setSpanEvent(null);
        TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
        SeverCollector.setContext(null);
      }
    }
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String className, String method) {
  }
}
