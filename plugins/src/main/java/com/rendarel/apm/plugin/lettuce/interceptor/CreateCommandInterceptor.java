/*
 * Starts a trace span for each Redis command that Lettuce builds, once
 * BaseRedisCommandBuilder.createCommand returns. The span event and a nanoTime start stamp are
 * stored in a FutureStatsAccessor attached to the returned Command. The current trace step is then
 * closed at once with TraceCollector.onFinally(false), so the event travels with the command.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.FutureStatsAccessor;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import io.lettuce.core.protocol.Command;
import io.lettuce.core.protocol.CommandType;

public class CreateCommandInterceptor implements Interceptor {

    public static final int BLOB_THRESHOLD = 1000;
    public static final String SERVICE_TYPE = "REDIS_CLIENT";

    @Override
    public Object[] onStart(Object object, Object[] args, String cls, String method) {

        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String cls, String method) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }

    @Override
    public void onFinally(Object invoker, Object[] params, Object result, String cls, String method) {
        CommandType cmdType = (CommandType) params[0];
        Command cmd = (Command) result;

        // method is overwritten with the command type's name, for example GET, so that the span
        // and needParseBody see the Redis command rather than createCommand.
        method = cmdType.name();

        if (RedisCollector.getInstance().isEnable() && RedisTransformHelper.needParseBody(method)) {
            SpanEvent event = TraceCollector.onStart(cls, method, SERVICE_TYPE);
            // This cast depends on Command implementing TransformAccess at run time.
            // CommandListener targets Command and returns true from hasAttribute.
            TransformAccess transformAccess = (TransformAccess) cmd;
            FutureStatsAccessor futureStatsAccessor = new FutureStatsAccessor();
            transformAccess.setLopsAttribute(futureStatsAccessor);
            futureStatsAccessor.setStartTime(System.nanoTime());
            futureStatsAccessor.setSpanEvent(event);
            TraceCollector.onFinally(false);
        }

    }


}
