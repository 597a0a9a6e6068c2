/*
 * Snapshots the current thread's trace state into a fresh map and stores it as the intercepted
 * object's Lops attribute, replacing any earlier one. RunInContextInterceptor,
 * StreamCreatedInterceptor and CloseInterceptor later restore or finish the trace from that
 * attribute.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 将当前线程的调用链信息保存到被拦截对象上
 */
public class SetListenerInterceptor implements Interceptor{
  @Override
  public Object[] onStart(Object object, Object[] args, String className, String method) {
    if(SeverCollector.INSTANCE.isEnable()) {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("spanEvent", TraceCollector.getSpanEvent());
      map.put("gtraceId", TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
      map.put("userFlag", TraceCollector.USER_FLAG_THREAD_LOCAL.get());
      map.put("serverCollectorContext", SeverCollector.getContext());

      // If the object is not a TransformAccess, the snapshot is discarded. Any of the four values
      // may be null and is stored as such.
      if(object instanceof TransformAccess){
        ((TransformAccess)object).setLopsAttribute(map);
      }
    }
    return null;
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String method) {
  }

  @Override
  public void onError(Object object, Object[] argObjs, Throwable e, String className, String method) {

  }

}
