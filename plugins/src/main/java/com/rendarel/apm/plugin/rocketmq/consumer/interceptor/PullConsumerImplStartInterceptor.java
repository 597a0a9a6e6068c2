/*
 * When the pull consumer implementation fails to start, it reports the throwable to the consumer
 * collector if collection is enabled. Otherwise it does nothing.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

public class PullConsumerImplStartInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
        // Errors raised while reporting are logged and swallowed, so the original start failure is
        // not replaced.
        RocketMqConsumerCollector.onException(e);
      }
    } catch (Exception pullConsumerImplStartInterceptor) {
      LogFactory.getLogger().log(Level.SEVERE, "", pullConsumerImplStartInterceptor);
    }
  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {}
}
