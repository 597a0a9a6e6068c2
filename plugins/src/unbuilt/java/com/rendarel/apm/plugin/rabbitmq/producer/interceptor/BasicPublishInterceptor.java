/*
 * Traces a basic publish on a channel as a RabbitMqProducer span. onStart opens the span and tags
 * it with the exchange, connection, channel number and routing key. It returns the arguments with
 * the properties swapped for ones built by RabbitMqUtils.propertiesWithLubanAttr from the trace
 * id. onError records the failure with the collector and sets a per-thread mark. onFinally reports
 * the body size and error state to RabbitMqProducerCollector, closes the span and clears the mark.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.producer.collector.RabbitMqProducerCollector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;

public class BasicPublishInterceptor implements Interceptor {

  /**
   * Per-thread error mark shared by onError and onFinally of the same call; an unset value means
   * no error.
   */
  private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {

    try {
      RabbitMqProducerCollector.initTag();

      if (RabbitMqProducerCollector.INSTANCE.isEnable()) {
        ChannelN channelN = (ChannelN) target;
        String exchange = (String) args[0];
        String routingKey = (String) args[1];
        AMQConnection connection = channelN.getConnection();
        String connectionAsString = connection.toString();
        String channelNum = String.valueOf(channelN.getChannelNumber());
        SpanEvent spanEvent =
            TraceCollector.onStart(className, methodName, "RabbitMqProducer");
        RabbitMqProducerCollector.onPublishStart(connection, exchange);

        // This relies on the argument layout 0 exchange, 1 routing key, 4 properties, 5 body;
        // indexes 2 and 3 are copied through unchanged.
        AMQP.BasicProperties basicProperties = (AMQP.BasicProperties) args[4];
        // spanEvent may be null
        if (spanEvent != null) {
          spanEvent.addTag("exchange", exchange);
          spanEvent.addTag("connection", connectionAsString);
          spanEvent.addTag("channelNum", channelNum);
          spanEvent.addTag("routingKey", routingKey);
          String transactionId = spanEvent.getTraceId();

          // Without a span there is no trace id, so the original properties are kept.
          basicProperties = RabbitMqUtils.propertiesWithLubanAttr(basicProperties, transactionId);
        }
        // new args array carrying the traced properties
        return new Object[] {
            args[0], args[1], args[2], args[3], basicProperties, args[5]
        };
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

    // Reached when collection is off or onStart threw: an empty array instead of the argument
    // copy.
    return new Object[0];
  }

  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {
    try {
      if (RabbitMqProducerCollector.INSTANCE.isEnable()) {
        RabbitMqProducerCollector.onException(throwable);
        RabbitMqProducerCollector.onError(TraceCollector.getTraceId());// Record Error
        TraceCollector.onError(throwable);
        hasErrorLocal.set(Boolean.TRUE);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  @Override
  public void onFinally(Object target, Object[] args, Object retValue, String className,
      String methodName) {
    try {
      if (RabbitMqProducerCollector.INSTANCE.isEnable()) {
        boolean hasError = false;
        if (Boolean.TRUE.equals(hasErrorLocal.get())) {
          hasError = true;
        }
        // On error the size is reported as 0; otherwise it is the body length, e.g. 128 for a
        // 128-byte body.
        int bytesCount = hasError ? 0 : ((byte[]) args[5]).length;
        RabbitMqProducerCollector.onPublishFinally(bytesCount, hasError);
        TraceCollector.onFinally();
        hasErrorLocal.remove();
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }
}
