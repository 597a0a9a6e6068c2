/*
 * Traces Redisson command dispatch and finishes each span only when the command's result arrives.
 * onStart opens a "Redisson" segment and onError records a thrown error. onFinally takes the span
 * back through TraceCollector.onFinally(false), works out the endpoint and command name from the
 * call's arguments, and registers an OnCompleteConsumer on the argument promise or the returned
 * future. That consumer adds the option, host, hit and timing tags, reports to RedisCollector and
 * sends the span; when no callback is registered, onFinally sends the span itself.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redisson.collector.HostAndPort;

import io.netty.util.concurrent.Promise;

import java.lang.reflect.Field;
import java.util.List;

import org.redisson.client.protocol.RedisCommand;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.connection.NodeSource;
import org.redisson.misc.CompletableFutureWrapper;
import org.redisson.misc.RedissonPromise;

public class RedissonCommandInterceptor implements Interceptor {

    public Object[] onStart(Object targetObject, Object[] methodArguments, String className, String methodName) {
        try {
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onStart(className, methodName, "Redisson");
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonCommandInterceptor", e);
        }
        return null;
    }

    public void onError(Object targetObject, Object[] methodArguments, Throwable throwable, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    public void onFinally(Object targetObject, Object[] methodArguments, Object returnValue, String className, String methodName) {
        // spanEvent and handedOff decide who sends the span: the callback once it is registered,
        // otherwise the check after the try block, never both.
        SpanEvent spanEvent = null;
        boolean handedOff = false;
        try {
            if (RedisCollector.getInstance().isEnable()) {
                spanEvent = TraceCollector.onFinally(false);
                // Depends on the intercepted method's argument layout: index 1 is the NodeSource,
                // 3 the RedisCommand and 5 the possible promise. Any other layout throws a
                // ClassCastException, which is logged, and the span is then sent below because
                // handedOff stays false.
                String endPoint = getEndPoint(targetObject, (NodeSource) methodArguments[1]);
                RedisCommand<?> command = (RedisCommand<?>) methodArguments[3];
                String commandName = command.getName();
                // A RedissonPromise passed as an argument takes precedence; otherwise a
                // CompletableFutureWrapper return value is used. If neither matches, the span is
                // sent right away.
                if (methodArguments[5] instanceof RedissonPromise) {
                    RedissonPromise promise = (RedissonPromise) methodArguments[5];
                    // The start time is read here, after the intercepted method has returned, so
                    // the consumer measures from this hand-off to completion.
                    promise.onComplete(new OnCompleteConsumer(endPoint, commandName, spanEvent, System.nanoTime(), promise));
                    // Set only after registration succeeds, so a failure inside onComplete still
                    // leaves the span to the fallback send.
                    handedOff = true;
                } else if (returnValue instanceof CompletableFutureWrapper) {
                    ((CompletableFutureWrapper) returnValue).whenCompleteAsync(new OnCompleteConsumer(endPoint, commandName, spanEvent, System.nanoTime(), null));
                    // No promise is passed on this path, so the consumer reports hit as true.
                    handedOff = true;
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonCommandInterceptor", e);
        }
        // Also reached when the collector is disabled, but then spanEvent stays null and nothing
        // is sent.
        if (spanEvent != null && !handedOff) {
            TraceCollector.sendSpanEvent(spanEvent);
        }
    }


    // reflectively read the result size
    private Long getResultSize(RedissonPromise methodArgsPromise) {
        Long resultSize = 0L;
        try {
            Field promiseField = methodArgsPromise.getClass().getDeclaredField("promise");
            promiseField.setAccessible(true);
            Promise nettyPromise = (Promise) promiseField.get(methodArgsPromise);

            Field resultField = nettyPromise.getClass().getSuperclass().getDeclaredField("result");
            resultField.setAccessible(true);
            Object resultObject = resultField.get(nettyPromise);

            if (resultObject != null) {
                if (resultObject instanceof Long) {
                    resultSize = 4L;
                } else if (resultObject instanceof String) {
                    resultSize = new Long(((String) resultObject).getBytes().length);
                } else if (resultObject instanceof byte[]) {
                    resultSize = new Long((((byte[]) resultObject).length));
                } else if (resultObject instanceof List) {
                    //遍历长度累加
                    Long result = 0L;
                    if (resultObject != null && ((List<?>) resultObject).size() > 0) {
                        for (Object reobj : (List<?>) resultObject) {
                            if (reobj instanceof String) {
                                result += ((String) reobj).length();
                            } else if (reobj instanceof byte[]) {
                                result += ((byte[]) reobj).length;
                            }
                        }
                    }
                    resultSize = result;
                }
            }
        } catch (Exception e) {
        }
        return resultSize;
    }

    private String getEndPoint(Object targetObject, NodeSource source) {
        // When the target is a CommandAsyncService, the endpoint comes from its connection manager;
        // the NodeSource argument is used when that gives none.
        if (targetObject instanceof org.redisson.command.CommandAsyncService) {
            String endPoint = toEndPoint((org.redisson.command.CommandAsyncService) targetObject);
            // A null from the connection manager (not cluster mode, or the reflective read failed)
            // falls back to the NodeSource. A cluster value that parseUri does not recognise gives
            // "Unknown", which is not null and is returned as is.
            return endPoint != null ? endPoint : toEndPoint(source);
        } else {
            return toEndPoint(source);
        }
    }

    private String toEndPoint(org.redisson.command.CommandAsyncService targetObject) {
        ConnectionManager manager = targetObject.getConnectionManager();
        Field lastClusterNodeF = null;
        String theLastClusterNode = null;
        try {
            // Only cluster mode is consulted. getDeclaredField searches the manager's concrete
            // class alone, so if that class does not declare lastClusterNode the lookup throws,
            // the error is logged at FINE and null is returned.
            if (null != manager && manager.isClusterMode()) {
                lastClusterNodeF = manager.getClass().getDeclaredField("lastClusterNode");
                lastClusterNodeF.setAccessible(true);
                theLastClusterNode = parseUri(lastClusterNodeF.get(manager));
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.FINE, "", e);
        }
        return theLastClusterNode;
    }

    private String parseUri(Object objUri) {
        String endpoint = "Unknown";
        // Matches exact class names rather than using instanceof, so null, a subclass of either
        // type or any other object gives "Unknown".
        if (null != objUri && objUri.getClass().getName().equals("java.net.URI")) {
            java.net.URI uri = (java.net.URI) objUri;
            endpoint = HostAndPort.toHostAndPortString(uri.getHost(), uri.getPort());
        } else if (null != objUri && objUri.getClass().getName().equals("org.redisson.misc.RedisURI")) {
            org.redisson.misc.RedisURI uri = (org.redisson.misc.RedisURI) objUri;
            endpoint = HostAndPort.toHostAndPortString(uri.getHost(), uri.getPort());
        }
        return endpoint;
    }

    private String toEndPoint(NodeSource source) {
        try {
            // Precedence: a redirect uses the redirect address, then an explicit RedisClient's
            // socket address, then the MasterSlaveEntry's client, and with no entry a slot label,
            // such as "slot=42" for slot 42.
            if (source.getRedirect() != null) {
                Object uri = source.getAddr();
                if (uri != null) {
                    return parseUri(uri);
                }
                return "Unknown";
            } else if (source.getRedisClient() != null) {
                java.net.InetSocketAddress socketAddress = source.getRedisClient().getAddr();
                return HostAndPort.toHostAndPortString(socketAddress.getHostString(), socketAddress.getPort());
            } else {
                MasterSlaveEntry entry = source.getEntry();
                if (entry != null) {
                    // An entry without a client leaves this branch and ends at the "Unknown"
                    // return below.
                    if (entry.getClient() != null) {
                        java.net.InetSocketAddress socketAddress = entry.getClient().getAddr();
                        return HostAndPort.toHostAndPortString(socketAddress.getHostString(), socketAddress.getPort());
                    }
                } else {
                    if (source.getSlot() != null) {
                        return "slot=" + source.getSlot();
                    }
                    return "Unknown";
                }
            }
        } catch (Exception e) {
            // A null source throws a NullPointerException on the first call, which, like any other
            // failure, is logged at FINE and yields "Unknown".
            LogFactory.getLogger().log(Level.FINE, "", e);
        }
        return "Unknown";
    }


    /**
     * Serves both callback styles: RedissonPromise.onComplete and whenCompleteAsync use the
     * two-argument form, while the single-argument form passes no error.
     */
    private class OnCompleteConsumer implements java.util.function.BiConsumer<Object, Throwable>, java.util.function.Consumer {
        private String hostAndPort;
        private String command;
        private SpanEvent spanEvent;
        /**
         * System.nanoTime() reading taken at hand-off, against which the elapsed time is measured.
         */
        private long startTime;
        /**
         * Null on the CompletableFutureWrapper path, where the hit flag then defaults to true.
         */
        private RedissonPromise redissonPromise;

        public OnCompleteConsumer(String hostAndPort, String command, SpanEvent spanEvent, long startTime, RedissonPromise promise) {
            this.hostAndPort = hostAndPort;
            this.command = command;
            this.spanEvent = spanEvent;
            this.startTime = startTime;
            this.redissonPromise = promise;
        }

        @Override
        public void accept(Object o, Throwable throwable) {
            try {
                final String option = this.command;
                // Tags are added only when a span exists, but acceptSpanEvent reports to
                // RedisCollector either way.
                if (this.spanEvent != null) {
                    this.spanEvent.setAsync(true);
                    this.spanEvent.addTag(RedisTags.option.name(), option);
                    long timeUsedNano = System.nanoTime() - this.startTime;
                    // Integer division truncates nanoseconds to whole milliseconds for the tag:
                    // 2,750,000 ns becomes "2", while setTimeUsed keeps all 2,750,000 ns.
                    this.spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(timeUsedNano / 1000000));
                    this.spanEvent.setTimeUsed(timeUsedNano);
                    this.spanEvent.addTag(RedisTags.host.name(), this.hostAndPort);
                }

                acceptSpanEvent(throwable, option);

            } catch (Throwable t) {
                // Any Throwable from tagging or reporting is recorded on the span instead of
                // propagating out of the completion callback.
                TraceCollector.onError(this.spanEvent, t);
            }
            // Kept outside the try so the span is still sent when tagging or reporting failed.
            if (this.spanEvent != null) {
                TraceCollector.sendSpanEvent(this.spanEvent);
            }
        }

        @Override
        public void accept(Object o) {
            // A single-argument completion carries no error, so it takes the success path.
            accept(o, null);
        }

        private void acceptSpanEvent(Throwable throwable, String option) {
            String traceId = null;
            if (this.spanEvent != null) {
                // traceId links the RedisCollector record to the span; it stays null without a
                // span.
                traceId = this.spanEvent.getTraceId();
            }
            if (throwable != null) {
                // A failed command is reported both to RedisCollector and as an error on the span,
                // and no hit tag is added.
                RedisCollector.onThrowableAsync(this.command, this.hostAndPort, throwable, traceId);
                TraceCollector.onError(this.spanEvent, throwable);
            } else {
                Boolean hit = true;
                if (this.redissonPromise != null) {
                    // With a promise, hit is its isSuccess(); without one it stays true. The tag
                    // holds "true" or "false".
                    hit = this.redissonPromise.isSuccess();
                }
                if (this.spanEvent != null) {
                    this.spanEvent.addTag(RedisTags.hit.name(), String.valueOf(hit));
                }
                // Reports the option, host, hand-off start time and hit flag; the remaining
                // arguments are fixed literals.
                RedisCollector.onFinallyAsync(
                        option, this.hostAndPort, this.startTime, hit, false, 0, traceId, true);

            }
        }
    }
}
