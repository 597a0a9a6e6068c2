/*
 * Traces each hooked call on a Redisson connection as a span tagged with the node's host:port and,
 * for a single CommandData argument, the command name. onStart opens the span, onError records the
 * throwable on it, and onFinally tags and closes it, each only while the Redis collector is
 * enabled. Exceptions inside onStart and onFinally are logged and swallowed, so they do not
 * propagate out of the hook.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redisson.collector.HostAndPort;

import java.net.InetSocketAddress;

import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.CommandData;

/**
 * A span around the write of a command (or a batch of commands) to one connection, below the
 * command services that RedissonCommandInterceptor counts: it names the node the command went to.
 */
public class RedissonConnectionInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onStart(className, methodName, "Redisson");
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonConnectionInterceptor", e);
        }
        // Nothing is carried from onStart to the other hooks; onFinally finds the span again
        // through TraceCollector.getSpanEvent().
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            // Marks the current span with the throwable; onFinally still tags and closes it
            // afterwards.
            TraceCollector.onError(e);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (RedisCollector.getInstance().isEnable()) {
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                // With no span event, tagging is skipped but TraceCollector.onFinally below still
                // runs.
                if (spanEvent != null) {
                    InetSocketAddress address = ((RedisConnection) object).getRedisClient().getAddr();
                    spanEvent.addTag(RedisTags.host.name(), HostAndPort.toHostAndPortString(address.getHostString(), address.getPort()));
                    // Only a single CommandData first argument yields the option tag; any other
                    // first argument, such as a batch of commands, leaves it out.
                    if (args[0] instanceof CommandData) {
                        spanEvent.addTag(RedisTags.option.name(), ((CommandData<?, ?>) args[0]).getCommand().getName());
                    }
                }
                TraceCollector.onFinally();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonConnectionInterceptor", e);
        }
    }
}
