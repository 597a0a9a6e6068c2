/*
 * Traces a channel's acknowledgement call as a RabbitMqConsumer span. onStart opens the span, and
 * onError records the failure and sets a per-thread mark. onFinally tags the span with the
 * connection, channel number and multiple flag, reports the ack to RabbitMqConsumerCollector only
 * if no error was marked, then closes the span. The mark lives in a ThreadLocal, so onError and
 * onFinally must run on the thread of the intercepted call, and onFinally clears it for the next
 * call.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rabbitmq.consumer.collector.RabbitMqConsumerCollector;
import com.rabbitmq.client.impl.ChannelN;

public class BasicAckInterceptor implements Interceptor {

  /**
   * Set to TRUE by onError, then read and removed by onFinally; a missing value counts as no
   * error.
   */
  private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onStart(java.lang.Object, java.lang.Object[], java.lang.String, java.lang.String)
   */
  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    try {
      // initTag runs before the enable check, so it happens even when consumer collection is off.
      RabbitMqConsumerCollector.initTag();
      if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
        TraceCollector.onStart(className, methodName, "RabbitMqConsumer");
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

    // An empty array is returned whether or not tracing ran.
    return new Object[0];
  }

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onError(java.lang.Object, java.lang.Object[], java.lang.Throwable, java.lang.String, java.lang.String)
   */
  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {
    try {
      if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
        RabbitMqConsumerCollector.onException(throwable);
        TraceCollector.onError(throwable);
        hasErrorLocal.set(Boolean.TRUE);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

  }

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onFinally(java.lang.Object, java.lang.Object[], java.lang.Object, java.lang.String, java.lang.String)
   */
  @Override
  public void onFinally(Object target, Object[] args, Object retValue, String className,
      String methodName) {
    try {
      if (RabbitMqConsumerCollector.INSTANCE.isEnable()) {
        boolean hasError = false;
        // Boolean.TRUE.equals treats an unset flag (null) as false.
        if (Boolean.TRUE.equals(hasErrorLocal.get())) {
          hasError = true;
        }
        ChannelN channel = (ChannelN) target;
        String connection = channel.getConnection().toString();
        String channelNum = String.valueOf(channel.getChannelNumber());
        // args[0] is unboxed as the delivery tag and args[1] as the multiple flag.
        long deliveryTag = (Long) args[0];
        boolean multiple = (Boolean) args[1];
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (spanEvent != null) {
          spanEvent.addTag("connection", connection);
          spanEvent.addTag("channelNum", channelNum);
          spanEvent.addTag("multiple", String.valueOf(multiple));
        }
        // When the ack failed, the collector is not told about it and the span gets no
        // ackedMsgCount tag.
        if (!hasError) {
          int ackedCount = RabbitMqConsumerCollector.onAck(channel, deliveryTag, multiple);
          if (spanEvent != null) {
            spanEvent.addTag("ackedMsgCount", String.valueOf(ackedCount));
          }
        }
        TraceCollector.onFinally();
        hasErrorLocal.remove();
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

  }

}
