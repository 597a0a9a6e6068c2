/*
 * Captures the pull consumer's client id, group, name server and target queue into the
 * thread-local RocketMqContext when a pull starts. AsyncPullCallbackConInterceptor reads clientId,
 * group and messageQueue from that map during the same call. This interceptor's onFinally then
 * clears the thread-local, so the callback must take the map before then.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import org.apache.rocketmq.common.message.MessageQueue;

public class PullConsumerAsyncPullInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {

    try {

      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

        DefaultMQPullConsumerImpl consumerImpl = (DefaultMQPullConsumerImpl) object;

        // Slot 0 of the instrumented fields is expected to hold the DefaultMQPullConsumer that
        // owns this implementation; it supplies the group and name server.
        DefaultMQPullConsumer consumer =
            (DefaultMQPullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];

        String clientId = RocketMqUtils.getClientId(consumerImpl);
        String group = consumer.getConsumerGroup();
        String nameserver = consumer.getNamesrvAddr();
        // The first argument of the intercepted pull is the MessageQueue being pulled.
        MessageQueue mq = (MessageQueue) args[0];

        Map<String, Object> context = RocketMqContext.getContext();

        context.put("clientId", clientId);
        context.put("group", group);
        context.put("messageQueue", mq);
        // nameServer is stored for other readers; the callback interceptor here does not read it.
        context.put("nameServer", nameserver);

      }
    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }

    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
        // Only the throwable is reported. The context is still cleared by onFinally.
        RocketMqConsumerCollector.onException(e);
      }
    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }

  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {
      // The removal is unconditional, even when the collector is disabled, so a pooled thread does
      // not carry this pull's values into a later one.
      RocketMqContext.CONTEXT_LOCAL.remove();
    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }

  }
}
