/*
 * Handles the success path of the async pull callback. It reads the context map that
 * AsyncPullCallbackConInterceptor saved on the callback object and measures the PullResult passed
 * as the first argument. It then tags the stored span with status, message count and bytes, closes
 * the async pull records with those numbers, and finishes the span.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageExt;

public class AsyncPullCallbackOnSuccessInterceptor implements Interceptor {

  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {


  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {

      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

        @SuppressWarnings("unchecked")
        Map<String, Object> context =
            (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(object, "context");

        if (context != null) {

          // The result may be null; the null check below leaves the counts at 0 and the failure
          // flag false.
          PullResult pullResult = (PullResult) args[0];
          boolean isFoundFailed = false;
          SpanEvent spanEvent = (SpanEvent) context.get("spanEvent");

          int msgCount = 0;
          int msgBytes = 0;

          if (pullResult != null) {
            PullStatus pullStatus = pullResult.getPullStatus();
            // Any status other than FOUND (for example NO_NEW_MSG) counts as failed. The message
            // count and bytes are still taken from the found list.
            if (!PullStatus.FOUND.equals(pullStatus)) {
              isFoundFailed = true;
            }
            List<MessageExt> msgList = pullResult.getMsgFoundList();

            msgCount = RocketMqUtils.getMsgCount(msgList);

            msgBytes = RocketMqUtils.getMsgBytes(msgList);

            if(spanEvent != null) {
              spanEvent.addTag("status", pullStatus.name());
              spanEvent.addTag("msgCount", String.valueOf(msgCount));
              spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
            }

          }

          // This is also reached when pullResult is null, with 0, 0 and false, so a null result is
          // recorded as an empty pull that did not fail.
          RocketMqConsumerCollector.onPullFinallyAsync(context, msgCount, msgBytes, isFoundFailed);

          if(spanEvent != null) {
            TraceCollector.onFinallySpanEvent(spanEvent);
          }
        }
      }

    } catch (Exception rocketMqPullException) {
      LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
    }
  }

}
