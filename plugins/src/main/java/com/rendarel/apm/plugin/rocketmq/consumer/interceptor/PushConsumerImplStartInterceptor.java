/*
 * After the push consumer implementation starts, registers TracingConsumeMessageHookImp.HOOK on it
 * once. A "registeredHook" marker on the instance prevents duplicates, and start failures are
 * reported to the consumer collector when collection is enabled.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;

public class PushConsumerImplStartInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
        RocketMqConsumerCollector.onException(e);
      }
    } catch (Exception pushConsumerImpStartException) {
      LogFactory.getLogger().log(Level.SEVERE, "", pushConsumerImpStartException);
    }

  }

  // start 结束的时候 加入hook
  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {

      DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) object;

      // The hook is registered whether or not the collector is enabled.
      if (object != null) {

        Boolean isRegisteredHook =
            (Boolean) TransformAccessUtils.getFromLopsAttributeMap(consumerImp, "registeredHook");

        // The first start finds no marker, so it registers the hook and stores TRUE. A later start
        // on the same instance finds TRUE and skips, which keeps the hook from running twice per
        // message.
        if (!Boolean.TRUE.equals(isRegisteredHook)) {
          consumerImp.registerConsumeMessageHook(TracingConsumeMessageHookImp.HOOK);
          TransformAccessUtils.saveToLopsAttributeMap(consumerImp, "registeredHook", Boolean.TRUE);
        }

      }

    } catch (Exception pushConsumerImpStartException) {
      LogFactory.getLogger().log(Level.SEVERE, "", pushConsumerImpStartException);
    }
  }
}
