/*
 * Reports failures thrown from the hooked channel close method to RabbitMqCommonCollector, but
 * only while that collector is enabled; onStart and onFinally do nothing.
 */
package com.rendarel.apm.plugin.rabbitmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqCommonCollector;

public class ChannelCloseInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable err, String className, String methodName) {
        try {
            // With the collector disabled, a failed close is dropped here and produces no
            // exception event.
            if (!RabbitMqCommonCollector.INSTANCE.isEnable()) {
                return;
            }

            RabbitMqCommonCollector.onException(err);
        } catch (Exception e) {
            // Errors raised while reporting are logged at SEVERE and swallowed, so this
            // interceptor never adds its own exception to the close call.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
    }
}
