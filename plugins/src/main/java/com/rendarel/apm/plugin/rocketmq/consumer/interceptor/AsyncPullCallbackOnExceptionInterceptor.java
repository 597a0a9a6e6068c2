/*
 * Handles the exception path of the async pull callback. It fetches the context map that
 * AsyncPullCallbackConInterceptor stored on the callback object, reports the throwable, and
 * records a pull error with the span's trace id. It then closes the async pull records as failed
 * and finishes the span event kept in that map.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

public class AsyncPullCallbackOnExceptionInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {}

  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

    try {

      if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

        @SuppressWarnings("unchecked")
        Map<String, Object> context =
            (Map<String, Object>) TransformAccessUtils.getFromLopsAttributeMap(object, "context");

        // A null context means the earlier interceptor was disabled or failed before saving. In
        // that case no records or span exist to close.
        if (context != null) {

          Throwable e = (Throwable) args[0];

          SpanEvent spanEvent = (SpanEvent) context.get("spanEvent");

          // The trace id is null when no span was opened, and it is passed on as null.
          String errorTraceId = spanEvent == null ? null : spanEvent.getTraceId();

          RocketMqConsumerCollector.onException(e);
          RocketMqConsumerCollector.onPullErrorAsync(context, errorTraceId);
          // Zero message count and bytes with true mark the pull as failed, the same flag the
          // success interceptor sets for a non-FOUND status.
          RocketMqConsumerCollector.onPullFinallyAsync(context, 0, 0, true);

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
