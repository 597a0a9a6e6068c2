/*
 * Runs when the intercepted call finishes and hands the pull context to the pull callback object.
 * It reads the thread-local context that PullConsumerAsyncPullInterceptor or
 * PushConsumerAsyncPullInterceptor filled in their onStart, opens a RocketMqConsumer span tagged
 * with the queue, and starts the async pull records. It then saves the whole map on the
 * intercepted object under "context". The success and exception callback interceptors read that
 * map back from the same object, which may be on another thread.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

import org.apache.rocketmq.common.message.MessageQueue;

public class AsyncPullCallbackConInterceptor implements Interceptor {
  /**
   * The span is always reported under the push consumer's pullMessage, including when the context
   * came from the pull consumer path.
   */
  private static final String PUSH_CONSUMER_CLASS_NAME =
      "org/apache/rocketmq/client/impl/consumer/DefaultMQPushConsumerImpl";

  private static final String PULL_MESSAGE_METHOD_NAME = "pullMessage";

  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

  }

  @SuppressWarnings("unchecked")
  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

        // The callback later receives this same map, so every put made here is visible to the
        // success and exception interceptors.
        Map<String, Object> context = (Map<String, Object>) RocketMqContext.getContext();

        String clientId = (String) context.get("clientId");
        String group = (String) context.get("group");
        // If the map has no messageQueue entry, mq is null; when a span was opened, the tag calls
        // then throw into the catch below, and nothing is saved on the callback.
        MessageQueue mq = (MessageQueue) context.get("messageQueue");

        SpanEvent spanEvent =
            TraceCollector.onStart(PUSH_CONSUMER_CLASS_NAME, PULL_MESSAGE_METHOD_NAME, "RocketMqConsumer");

        if(spanEvent != null) {
          spanEvent.addTag("topic", mq.getTopic());
          spanEvent.addTag("brokerName", mq.getBrokerName());
          spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));
          // The span event goes into the context before TraceCollector.onFinally(false), because
          // the callback interceptors later pass this stored event to onFinallySpanEvent.
          context.put("spanEvent", spanEvent);
          TraceCollector.onFinally(false);
        }
        
        Map<String, Object> records = RocketMqConsumerCollector.onPullStartAsync(clientId, group, mq);

        context.put("records", records);

        // Without this save, both callback interceptors find a null context and record nothing for
        // this pull.
        TransformAccessUtils.saveToLopsAttributeMap(object, "context", context);
      }
    } catch (Exception pullMessageException) {
      LogFactory.getLogger().log(Level.SEVERE, "", pullMessageException);
    }
  }
}
