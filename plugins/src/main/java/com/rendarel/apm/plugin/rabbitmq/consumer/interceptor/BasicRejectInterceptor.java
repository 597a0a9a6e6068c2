package com.rendarel.apm.plugin.rabbitmq.consumer.interceptor;

/**
 * Intercepts a reject on ChannelN: args[0] is the delivery tag, args[1] the requeue flag; a reject
 * settles one message, as a nack without multiple does.
 */
public class BasicRejectInterceptor extends BasicNackInterceptor {

    /**
     * A reject settles exactly one delivery tag.
     */
    @Override
    protected boolean multiple(Object[] args) {
        return false;
    }

    /**
     * Here requeue is the second argument, not the third.
     */
    @Override
    protected boolean requeue(Object[] args) {
        return (Boolean) args[1];
    }
}
