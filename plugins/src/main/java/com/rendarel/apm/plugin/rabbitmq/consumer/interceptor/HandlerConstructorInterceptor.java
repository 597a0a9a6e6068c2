/*
 * After a constructor completes, copies its arguments into the new object's attribute map under
 * fixed keys, so the channel, consumer, consumer tag, envelope, properties and body size can be
 * read from that object afterwards. Only targets implementing TransformAccess are handled. onStart
 * and onError do nothing.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;

public class HandlerConstructorInterceptor implements Interceptor {

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onStart(java.lang.Object, java.lang.Object[], java.lang.String, java.lang.String)
   */
  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onError(java.lang.Object, java.lang.Object[], java.lang.Throwable, java.lang.String, java.lang.String)
   */
  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {

  }

  /* (non-Javadoc)
   * @see com.rendarel.apm.bootstrap.Interceptor#onFinally(java.lang.Object, java.lang.Object[], java.lang.Object, java.lang.String, java.lang.String)
   */
  @Override
  public void onFinally(Object target, Object[] args, Object retValue, String className,
      String methodName) {
    try {
      if (target instanceof TransformAccess) {
        // This relies on the argument layout 0 an AttributeAccess whose first stored field is the
        // Channel, 1 the Consumer, 2 the consumer tag, 3 the Envelope, 4 the BasicProperties, 5
        // the message body.
        AttributeAccess dispatcher = (AttributeAccess) args[0];
        Channel channel = (Channel) dispatcher.getLopsFileds()[0];
        // Only the body length is kept, for example 5 for a five-byte body. It is computed before
        // any save, so a null body throws here, nothing is stored, and the exception is logged
        // below.
        int bytesCount = ((byte[]) args[5]).length;
        Consumer consumer = (Consumer) args[1];
        String consumerTag = (String) args[2];
        Envelope envelope = (Envelope) args[3];
        AMQP.BasicProperties basicProperties = (AMQP.BasicProperties) args[4];
        TransformAccessUtils.saveToLopsAttributeMap(target, "bytesCount", bytesCount);
        TransformAccessUtils.saveToLopsAttributeMap(target, "channel", channel);
        TransformAccessUtils.saveToLopsAttributeMap(target, "consumerTag", consumerTag);
        // The key is spelled "envelop", so lookups must use that exact key.
        TransformAccessUtils.saveToLopsAttributeMap(target, "envelop", envelope);
        TransformAccessUtils.saveToLopsAttributeMap(target, "consumer", consumer);
        TransformAccessUtils.saveToLopsAttributeMap(target, "basicProperties", basicProperties);

      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
