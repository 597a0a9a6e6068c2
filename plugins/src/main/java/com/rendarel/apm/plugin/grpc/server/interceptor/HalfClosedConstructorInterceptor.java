/*
 * After a constructor finishes, moves the trace map left in GRPCContext.TRACE_MAP_THREADLOCAL onto
 * the new object as its Lops attribute.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import java.util.Map;

/**
 * 构造完成后将线程上下文中的调用链信息转存到被拦截对象上
 */
public class HalfClosedConstructorInterceptor implements Interceptor {

  public void onError(Object object, Object[] args, Throwable e, String clazz, String method) {
  }

  public Object[] onStart(Object object, Object[] args, String clazz, String method) {
    return null;
  }

  public void onFinally(Object object, Object[] args, Object ret, String clazz,
      String method) {
    if (SeverCollector.INSTANCE.isEnable()) {
      Map<String, Object> map = GRPCContext.TRACE_MAP_THREADLOCAL.get();
      // The thread local is cleared before attaching, so a later constructor on this thread cannot
      // pick up the same map. If the thread local was empty, null is stored on the object.
      GRPCContext.TRACE_MAP_THREADLOCAL.set(null);
      if(object instanceof TransformAccess){
        ((TransformAccess)object).setLopsAttribute(map);
      }
    }
  }
}
