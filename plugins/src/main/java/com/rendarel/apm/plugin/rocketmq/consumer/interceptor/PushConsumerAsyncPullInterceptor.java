/*
 * Captures the push consumer's client id, group, name server and the queue of the PullRequest into
 * the thread-local RocketMqContext when a pull is issued. AsyncPullCallbackConInterceptor reads
 * that map during the same call, and onFinally here then clears it.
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

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.client.impl.consumer.PullRequest;
import org.apache.rocketmq.common.message.MessageQueue;

public class PushConsumerAsyncPullInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {

    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
        DefaultMQPushConsumerImpl consumerImpl = (DefaultMQPushConsumerImpl) object;

        DefaultMQPushConsumer consumer =
            (DefaultMQPushConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];

        String clientId = RocketMqUtils.getClientId(consumerImpl);
        String group = consumer.getConsumerGroup();
        String nameserver = consumer.getNamesrvAddr();
        PullRequest pullRequest = (PullRequest) args[0];

        // For the push path the queue comes from the PullRequest, not directly from the arguments
        // as in the pull consumer variant.
        MessageQueue mq = pullRequest.getMessageQueue();

        Map<String, Object> context = RocketMqContext.getContext();

        context.put("clientId", clientId);
        context.put("group", group);
        context.put("messageQueue", mq);
        context.put("nameServer", nameserver);

      }
    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }

    return new Object[0];
  }


  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    
  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {
      // The thread-local is cleared even when collection is disabled, so stale entries never leak
      // to the next pull on this thread.
      RocketMqContext.CONTEXT_LOCAL.remove();
    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }

  }
}
