/*
 * Traces each Redisson command call. onStart opens a span when the Redis collector is enabled.
 * onFinally closes it on the calling thread, works out the target host:port and the command name,
 * and then hangs a callback on the command's RedissonPromise or CompletableFutureWrapper. That
 * callback, OnCompleteConsumer, tags the span, records Redis stats and sends the span when the
 * reply arrives. If no callback could be attached, onFinally sends the span itself, so each span
 * is sent once. Endpoints come from the NodeSource or, in cluster mode, from the connection
 * manager, read partly by reflection.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redisson.collector.HostAndPort;

import io.opentelemetry.api.trace.Span;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.connection.NodeSource;
import org.redisson.misc.CompletableFutureWrapper;
import org.redisson.misc.RedisURI;
import org.redisson.misc.RedissonPromise;

public class RedissonCommandInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // All three hooks check the same enable flag, so no span is opened or closed while the
            // Redis collector is off.
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onStart(className, methodName, "Redisson");
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonCommandInterceptor", e);
        }
        return null;

    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(e);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // spanEvent and handedOff track who owns the span. Once a callback holds it, only the
        // callback sends it.
        SpanEvent spanEvent = null;
        boolean handedOff = false;
        try {

            if (RedisCollector.getInstance().isEnable()) {
                spanEvent = TraceCollector.onFinally(false);
                // Index 1 is cast to NodeSource and index 3 to RedisCommand. A failed cast lands
                // in the catch, and the span is then sent below without tags.
                String hostAndPort = getEndPoint(object, (NodeSource)args[1]);
                RedisCommand<?> command = (RedisCommand<?>) args[3];
                String option = command.getName();
                // The exact class name is compared, so a subclass of RedissonPromise does not take
                // this branch.
                if(args[5].getClass().getName().equals("org.redisson.misc.RedissonPromise")){

                    RedissonPromise redissonPromise = (RedissonPromise) args[5];
                    // TraceCollector.onFinally ran above on the calling thread, and its SpanEvent
                    // is carried into the callback. startTime is taken here, so the measured time
                    // runs from async returning to completion.
                    redissonPromise.onComplete(new OnCompleteConsumer(hostAndPort, option, spanEvent, System.nanoTime(),redissonPromise));
                    // This is set only after onComplete has returned. If registering the callback
                    // throws, handedOff stays false and onFinally sends the span.
                    handedOff = true;

                }else if(result instanceof CompletableFutureWrapper){
                    // whenComplete, not thenAccept: a command that fails must reach the consumer too
                    ((CompletableFutureWrapper)result).whenComplete(new OnCompleteConsumer(hostAndPort, option, spanEvent, System.nanoTime(),null));
                    handedOff = true;
                }

            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonCommandInterceptor", e);
        }
        // Neither callback took the span, or a step before them failed: it is sent now.
        if (spanEvent != null && !handedOff) {
            TraceCollector.sendSpanEvent(spanEvent);
        }
    }

    /**
     * Serves both callback shapes: BiConsumer for RedissonPromise.onComplete and whenComplete, and
     * raw Consumer.
     */
    private class OnCompleteConsumer implements BiConsumer<Object, Throwable>, Consumer {

        /**
         * These values are captured in onFinally; the callback runs later, possibly on another
         * thread, and uses only these copies.
         */
        private String hostAndPort;
        private String command;
        private SpanEvent spanEvent;

        /**
         * This is a System.nanoTime reading, meaningful only as the base of a difference.
         */
        private long startTime;
        /**
         * It is null on the CompletableFutureWrapper branch, where hit then stays true on success.
         */
        private RedissonPromise redissonPromise;


        public OnCompleteConsumer(String hostAndPort, String command, SpanEvent spanEvent, long startTime, RedissonPromise redissonPromise) {
            this.hostAndPort = hostAndPort;
            this.command = command;
            this.spanEvent = spanEvent;
            this.startTime = startTime;
            this.redissonPromise = redissonPromise;

        }

        /**
         * Finishes the span: marks it async and adds the command, elapsed time, host and OTel
         * database attributes. It then records Redis stats and sends the span, even if tagging
         * threw.
         */
        @Override
        public void accept(Object o, Throwable throwable) {
            try {

                String option = command;

                if (spanEvent != null) {
                    spanEvent.setAsync(true);
                    spanEvent.addTag(RedisTags.option.name(), option);
                    // For example, 2,500,000 ns elapsed gives an asyncTimeUsed tag of "2", since
                    // integer division truncates to whole milliseconds, while setTimeUsed keeps
                    // the full 2,500,000 ns.
                    long timeUsedNano = System.nanoTime() - startTime;
                    spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(timeUsedNano / 1000000));
                    spanEvent.setTimeUsed(timeUsedNano);
                    spanEvent.addTag(RedisTags.host.name(), hostAndPort);

                    //otel Span
                    Span otelSpan = spanEvent.getOtelSpan();
                    // A span event can exist without an OTel span, and then only the agent's own
                    // tags are set.
                    if (otelSpan != null) {
                        TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBSystem.toString(), ConstantsTrace.AttributeDBSystemRedis.toString());
                        TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBStatement.toString(), option);
                        TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBConnectionString.toString(), hostAndPort);
                    }
                }

                // This runs even when spanEvent is null, so Redis stats are still recorded when
                // there is no trace.
                acceptSpanEvent(throwable, option);

            } catch (Throwable e) {
                // A failure while tagging or recording marks the span as errored instead of losing
                // it; the send below still happens.
                TraceCollector.onError(spanEvent, e);

            }
            // This is the only send for a handed-off span, because onFinally skipped its own send
            // once handedOff was set.
            if(spanEvent!=null) {
                TraceCollector.sendSpanEvent(spanEvent);
            }
        }

        /**
         * The single-argument form passes a null throwable, so it always takes the success path.
         */
        @Override
        public void accept(Object o) {

            accept(o, null);
        }

        /**
         * Reports the outcome to RedisCollector with the span's trace id, or null if there is no
         * span. A throwable records an error plus a completed call and marks the span as errored.
         * Otherwise a hit flag is recorded and added to the span as a tag.
         */
        private void acceptSpanEvent(Throwable throwable, String option) {
            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
            }
            if (throwable != null) {
                RedisCollector.onThrowableAsync(command, hostAndPort, throwable, traceId);
                RedisCollector.onFinallyAsync(command, hostAndPort, startTime, false, 0, traceId);
                TraceCollector.onError(spanEvent, throwable);

            } else {
                // Hit defaults to true. On the promise branch it follows isSuccess, so a promise
                // that completed unsuccessfully without a throwable is recorded with hit false.
                Boolean hit = true;

                if(this.redissonPromise!=null){
                    hit = redissonPromise.isSuccess();
                }

                if (spanEvent != null) {
                    spanEvent.addTag(RedisTags.hit.name(), String.valueOf(hit));
                }

                RedisCollector.onFinallyAsync(option, hostAndPort, startTime, hit, false,
                        0, traceId, true);
            }

        }
    }



    /**
     * Starts from the NodeSource endpoint. For a CommandAsyncService whose connection manager is
     * in cluster mode, it replaces that with the private lastClusterNode field, read by
     * reflection. A field holding neither URI type, or null, yields "Unknown". If the field is
     * missing or unreadable, the error is logged at FINE and the NodeSource endpoint is kept.
     */
    private String getEndPoint(Object object, NodeSource nodeSource){

        String endPoint = toEndPoint(nodeSource);
        if(object instanceof CommandAsyncService){
            ConnectionManager conn = ((CommandAsyncService)object).getConnectionManager();
            Field promiseField = null;
            try {
                if (conn != null && conn.isClusterMode()) {
                    promiseField = conn.getClass().getDeclaredField("lastClusterNode");
                    promiseField.setAccessible(true);
                    endPoint = parseUri(promiseField.get(conn));
                }

            } catch (Exception ignored) {
                LogFactory.getLogger().log(Level.FINE, "", ignored);
            }
        }
        return endPoint;
    }


    private String parseUri(Object uri){

        String endPoint = "Unknown";

        if( uri!=null && uri.getClass().getName().equals("java.net.URI")){
            URI javaUri = (URI) uri;
            endPoint = HostAndPort.toHostAndPortString(javaUri.getHost(),javaUri.getPort());
        }else if(uri!=null && uri.getClass().getName().equals("org.redisson.misc.RedisURI")){
            RedisURI redisURI = (RedisURI) uri;
            endPoint = HostAndPort.toHostAndPortString(redisURI.getHost(),redisURI.getPort());
        }
        return endPoint;
    }

    /**
     * Tries sources in a fixed order and stops at the first hit: the redirect address, the
     * NodeSource's own redisClient, the entry's client, then the slot number. Any exception is
     * logged at FINE and yields "Unknown".
     */
    private String toEndPoint(NodeSource nodeSource) {
        try {

            boolean isHighVersion = false;
            // getRedisClient is called only when the NodeSource class declares a field named
            // redisClient, compared case-insensitively.
            Field[] fields = nodeSource.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if("redisClient".equalsIgnoreCase(field.getName())){
                    isHighVersion = true;
                    break;
                }
            }

            // When a redirect is present, getAddr is used; a null address falls through to the
            // next source.
            if (nodeSource.getRedirect() != null) {
                Object uri = nodeSource.getAddr();
                if (uri != null) {
                    return parseUri(uri);

                }
            }
            if (isHighVersion && nodeSource.getRedisClient() != null) {

                InetSocketAddress address = nodeSource.getRedisClient().getAddr();
                return HostAndPort.toHostAndPortString(address.getHostString(), address.getPort());

            }
            MasterSlaveEntry entry = nodeSource.getEntry();
            if (entry != null) {
                if (entry.getClient() != null) {
                    InetSocketAddress address = entry.getClient().getAddr();
                    return HostAndPort.toHostAndPortString(address.getHostString(), address.getPort());
                }
                // An entry with no client ends the search here, so the slot is not tried.
                return "Unknown";
            }
            if (nodeSource.getSlot() != null) {
                // For example, slot 42 gives "slot=42" instead of a host and port.
                return "slot=" + nodeSource.getSlot();
            }
            return "Unknown";

        } catch (Exception ignored) {
            LogFactory.getLogger().log(Level.FINE, "", ignored);

        }
        return "Unknown";
    }



}
