/*
 * Traces each intercepted Jedis command. onStart opens a client span and a RedisCollector record,
 * keyed by the command name and by the connection id that JedisConstructorInterceptor stored on
 * the client. onError attaches the throwable and the trace id. onFinally optionally tags the span
 * with arguments and reply, adds the host and OpenTelemetry database attributes, records a hit or
 * miss for lookup commands, then closes the span. Every step is skipped while RedisCollector is
 * disabled.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import java.nio.charset.Charset;
import java.util.Arrays;

public class JedisSingleCallInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            // The span is named after the command method and has kind "CLIENT".
            TraceCollector.onStart(className, methodName, RedisCollector.getInstance().getCollectorName(),
                    methodName, "CLIENT");
            // The connection id is "" when the client carries none.
            RedisCollector.onStart(methodName, getConnectionId(object));
        }
        return new Object[]{};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

        if (RedisCollector.getInstance().isEnable()) {
            // TraceCollector.onError may return null when no span is active, and the trace id then
            // stays null.
            SpanEvent spanEvent = TraceCollector.onError(e);
            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
            }
            RedisCollector.onThrowable(e, traceId);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {

            // The current span is fetched before TraceCollector.onFinally closes it, so that tags
            // and attributes land on this command's span.
            SpanEvent spanEvent = TraceCollector.getSpanEvent();

            renderRedisBody(object, args, result, methodName, spanEvent);

            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
            }
            // For methods that RedisTransformHelper marks as hit-reporting, any non-null result
            // counts as a hit; a lookup returning null counts as a miss and adds no hit tag.
            if (RedisTransformHelper.isHitMethod(methodName)) {
                boolean hit = result != null;
                RedisCollector.onFinally(false, hit, 0L, traceId, Boolean.valueOf(true));
                if (spanEvent != null && hit) {
                    spanEvent.addTag(RedisTags.hit.name(), "true");
                }
            } else {
                RedisCollector.onFinally(false, 0L, traceId);
            }

            // This closes the span opened in onStart, and it must run after renderRedisBody has
            // added its tags.
            TraceCollector.onFinally();
        }
    }

    private void renderRedisBody(Object object, Object[] args, Object result, String methodName, SpanEvent spanEvent) {
        if (spanEvent != null
                && object instanceof TransformAccess) {


            // Arguments and reply are captured only when body parsing is enabled.
            if (RedisCollector.getInstance().isRedisParseBody()) {
                // A null reply becomes "null". A byte reply is cut to getParseRedisLength bytes
                // before UTF-8 decoding: with a limit of 5, an 8-byte reply keeps its first 5
                // bytes, and a multi-byte character split at the cut decodes as a replacement
                // character.
                String reply = String.valueOf(result);
                if (result instanceof byte[]) {
                    byte[] resultBytes = (byte[]) result;
                    if (resultBytes.length > RedisCollector.getInstance().getParseRedisLength()) {
                        resultBytes = Arrays.copyOfRange(resultBytes, 0, RedisCollector.getInstance().getParseRedisLength());
                    }
                    reply = new String(resultBytes, Charset.forName("UTF-8"));
                }

                spanEvent.addTag("result", reply);

                StringBuilder argsSb = new StringBuilder();
                boolean hasArgs = false;

                // Arguments are joined with commas, and byte arrays are truncated the same way as
                // the reply; for example the arguments "k" and the bytes of "v" give "k,v".
                for (Object arg : args) {
                    String argStr = String.valueOf(arg);
                    if (arg instanceof byte[]) {
                        byte[] argBytes = (byte[]) arg;
                        if (argBytes.length > RedisCollector.getInstance().getParseRedisLength()) {
                            argBytes = Arrays.copyOfRange(argBytes, 0, RedisCollector.getInstance().getParseRedisLength());
                        }
                        argStr = new String(argBytes, Charset.forName("UTF-8"));
                    }

                    if (hasArgs) {
                        argsSb.append(",").append(argStr);
                    } else {
                        argsSb.append(argStr);
                        hasArgs = true;
                    }
                }

                // A command with no arguments gets no "args" tag.
                if (hasArgs) {
                    spanEvent.addTag("args", argsSb.toString());
                }
            }

            TransformAccess transformAccess = (TransformAccess) object;
            Object connectionIdObject = transformAccess.getLopsAttribute();
            if (null != connectionIdObject && connectionIdObject.toString().length() > 0) {
                // The host tag receives the connection id, with the parse length passed as the
                // tag's length limit.
                spanEvent.addTag(RedisTags.host.name(), connectionIdObject.toString(),
                        RedisCollector.getInstance().getParseRedisLength());
                TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBConnectionString.toString(), connectionIdObject.toString());
            }
            // These attributes are set even when there is no connection id; the statement is only
            // the method name, not its arguments.
            TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBSystem.toString(), ConstantsTrace.AttributeDBSystemRedis.toString());
            TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBStatement.toString(), methodName);
        }
    }

    /**
     * Returns "" when the object is not TransformAccess or has no non-empty connection id, so
     * RedisCollector.onStart always receives a non-null string.
     */
    private String getConnectionId(Object object) {
        String connection = "";
        if (object instanceof TransformAccess) {
            TransformAccess transformAccess = (TransformAccess) object;
            Object connectionIdObject = transformAccess.getLopsAttribute();
            if (null != connectionIdObject && connectionIdObject.toString().length() > 0) {
                connection = connectionIdObject.toString();
            }
        }
        return connection;
    }
}
