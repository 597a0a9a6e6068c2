/*
 * Exposes one eagerly created Redis collector whose static methods forward instrumentation events
 * to a single shared detail aggregator. The static block attaches that aggregator and registers
 * the instance when the class loads. A synchronous call goes onStart, then optionally onThrowable,
 * then onFinally on the same thread, because the aggregator keeps per-call state in thread locals.
 * Async paths pass the action, connection id and start time explicitly to onFinallyAsync and
 * onThrowableAsync. Configuration parameters and the body-parsing settings also pass straight
 * through to the aggregator.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

public class RedisCollector extends Collector {

    private static final RedisCollector INSTANCE = new RedisCollector();

    /**
     * Both fields are initialized before the static block, because static initializers run in
     * textual order; otherwise the block would see null.
     */
    private static final RedisDetailAggregator REDIS_DETAIL_AGGREGATOR = new RedisDetailAggregator();

    static {
		INSTANCE.addModelAggregator(REDIS_DETAIL_AGGREGATOR);

        INSTANCE.register();
	}

    public static RedisCollector getInstance() {
        return INSTANCE;
    }

    public static long onStart(String action, String host) {
        // A blank host or action returns 0 without touching the aggregator, which is the same
        // value the aggregator returns when it starts no measurement.
        if(StringUtils.isBlank(host) || StringUtils.isBlank(action))
            return 0;
        return REDIS_DETAIL_AGGREGATOR.onStart(action, host);
    }

    public static void onThrowable(Throwable t, String traceId) {
        REDIS_DETAIL_AGGREGATOR.onThrowable(t, traceId);
    }

    public static void onFinally(boolean isBlob, long bits, String traceId) {
        REDIS_DETAIL_AGGREGATOR.onFinally(isBlob, bits, traceId);
    }

    public static void onFinally(boolean isBlob, boolean hit, long bits, String traceId, Boolean isRead) {
        REDIS_DETAIL_AGGREGATOR.onFinally(isBlob, hit, bits, traceId, isRead);
    }

    public static void onFinallyAsync(String action, String connectionId, long startTime, boolean isBlob, long bits, String traceId) {
        REDIS_DETAIL_AGGREGATOR.onFinallyAsync(action, connectionId, startTime, isBlob, bits, traceId);
    }

    public static void onFinallyAsync(String action, String connectionId, long startTime, boolean hit, boolean isBlob, long bits, String traceId, boolean isRead) {
        REDIS_DETAIL_AGGREGATOR.onFinallyAsync(action, connectionId, startTime, isBlob, hit, bits, traceId, isRead);
    }

    /**
     * Returns the start stored by onStart on the current thread, so it is only meaningful between
     * onStart and onFinally.
     */
    public static long getStartTime() {
        return REDIS_DETAIL_AGGREGATOR.getStartTime();
    }

    public static void onThrowableAsync(String action, String host, Throwable t, String errorTraceId) {
        REDIS_DETAIL_AGGREGATOR.onThrowableAsync(action, host, t, errorTraceId);
    }

	public void parseParameter(Map<String, String> parameters) {
        REDIS_DETAIL_AGGREGATOR.parseParameters(parameters);
	}

	@Override
	public String getCollectorName() {
		return "Redis";
	}

    public boolean isRedisParseBody() {
        return REDIS_DETAIL_AGGREGATOR.isParseRedis();
    }

    public int getParseRedisLength() {
        return REDIS_DETAIL_AGGREGATOR.getParseRedisLength();
    }
}
