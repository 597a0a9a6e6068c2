/*
 * Before each consume request is submitted, tracks the peak size of the consume request queue. The
 * queue is read from instrumented field slot 1, and the high-water mark is kept on the intercepted
 * object under "maxConsumeRequestQueueSize".
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.concurrent.BlockingQueue;

public class SubmitConsumeRequestInterceptor implements Interceptor {

  public Object[] onStart(Object object, Object[] args, String className, String methodName) {

    try {
      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
        @SuppressWarnings("unchecked")
        BlockingQueue<Runnable> consumeRequestQueue =
            (BlockingQueue<Runnable>) ((AttributeAccess) object).getLopsFileds()[1];

        Integer maxSize =
            (Integer) TransformAccessUtils.getFromLopsAttributeMap(object, "maxConsumeRequestQueueSize");

        // A missing value means no peak has been recorded yet, so any non-empty submission sets
        // it.
        maxSize = maxSize == null ? 0 : maxSize;

        // One is added to count the request being submitted now, which is not yet in the queue.
        int curSize = consumeRequestQueue.size() + 1;

        // Example: with 4 queued requests and a stored max of 3, curSize is 5 and 5 is stored.
        // With 2 queued, 3 is not above 5 and nothing changes; an equal size is also not stored.
        if (curSize > maxSize) {
          TransformAccessUtils.saveToLopsAttributeMap(object, "maxConsumeRequestQueueSize", curSize);
        }

      }

    } catch (Exception submitConsumeRequestException) {
      LogFactory.getLogger().log(Level.SEVERE, "", submitConsumeRequestException);
    }

    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

  }

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

  }

}
