/*
 * Before the intercepted call runs, publishes the object's stored trace map in
 * GRPCContext.TRACE_MAP_THREADLOCAL. HalfClosedConstructorInterceptor then takes it from there and
 * moves it onto a newly built object.
 */
package com.rendarel.apm.plugin.grpc.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.server.collector.SeverCollector;

import java.util.Map;

/**
 * 将被拦截对象上的调用链信息放入线程上下文
 */
public class ServerStreamListenerHalfClosedInterceptor implements
    Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args, String clazz, String method) {
    if(SeverCollector.INSTANCE.isEnable()) {
      if(object instanceof TransformAccess){
        Object ret = ((TransformAccess)object).getLopsAttribute();
        // The thread local is left untouched when there is no Map, and nothing in this class
        // clears it afterwards. The constructor interceptor's read is the step that resets it.
        if(ret != null && ret instanceof Map) {
          Map map = (Map) ret;
          GRPCContext.TRACE_MAP_THREADLOCAL.set(map);
        }
      }
    }
    return null;
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String clazz, String method) {
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String clazz, String method) {

  }

}
