/*
 * Wraps the intercepted call in the trace state stored on its object. onStart restores the span
 * event, gtrace id, user flag and collector context from the Lops attribute into thread locals.
 * onFinally clears the trace and collector context again.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import java.util.Map;

/**
 * 调用前从被拦截对象上恢复调用链信息，调用后清理当前线程
 */
public class StreamCreatedInterceptor implements
    Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args, String clazz, String method) {
    if (SeverCollector.INSTANCE.isEnable()) {
      if(object instanceof TransformAccess){
        Object indexObj = ((TransformAccess)object).getLopsAttribute();
        // Without a Map attribute, the thread keeps whatever trace state it already had.
        if(indexObj != null && indexObj instanceof Map){
          Map map = (Map) indexObj;
          SpanEvent spanEvent = (SpanEvent) map.get("spanEvent");
          String gtraceId = (String) map.get("gtraceId");
          String userFlag = (String) map.get("userFlag");
          Map context = (Map)map.get("serverCollectorContext");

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
  public void onFinally(Object object, Object[] args, Object result, String clazz, String method) {
    if(SeverCollector.INSTANCE.isEnable()) {
      // Unlike RunInContextInterceptor's cleanup, this runs whenever collection is enabled, even
      // if onStart restored nothing. It can therefore reset state that this call did not set.
      TraceCollector.clear();
      SeverCollector.setContext(null);
    }
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String clazz, String method) {
  }

}
