/*
 * Once a constructor completes, moves the map that ServerImplInterceptor placed in
 * GRPCContext.TRACE_MAP_THREADLOCAL onto the new object as its Lops attribute.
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
public class StreamCreatedConstructorInterceptor implements Interceptor {
  @Override
  public void onError(Object object, Object[] args, Throwable e, String className, String method) {
  }

  @Override
  public Object[] onStart(Object object, Object[] args, String className, String method) {
    return null;
  }

  @Override
  public void onFinally(Object object, Object[] args, Object ret, String className, String method) {
    if (SeverCollector.INSTANCE.isEnable()) {
      Map<String, Object> map = GRPCContext.TRACE_MAP_THREADLOCAL.get();
      // Clearing the thread local here keeps the map from being attached to a second object built
      // later on the same thread. An empty thread local results in null being stored.
      GRPCContext.TRACE_MAP_THREADLOCAL.set(null);
      if(object instanceof TransformAccess){
        ((TransformAccess)object).setLopsAttribute(map);
      }
    }
  }
}
