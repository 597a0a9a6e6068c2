/*
 * Before the intercepted method runs, records the consumer implementation that invoked it on the
 * ConsumeMessageContext passed as its first argument. This lets code that holds only the context
 * reach that consumer under "consumerImp".
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;

public class ExecuteHookBeforeInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    try {
      // Unlike the other interceptors, this step does not check the collector's enable flag.
      ConsumeMessageContext context = (ConsumeMessageContext) args[0];
      // 保存方法调用者
      TransformAccessUtils.saveToLopsAttributeMap(context, "consumerImp", object);
    } catch (Exception executeHookBeforeException) {
      LogFactory.getLogger().log(Level.SEVERE, "", executeHookBeforeException);
    }

    // The same empty array is returned whether the save succeeded or failed.
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

  }
}
