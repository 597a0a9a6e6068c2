/*
 * Runs as each log4j LoggingEvent is constructed and writes the current thread's trace identifiers
 * into the log4j MDC, where layouts can print them, and also renames the thread through
 * ThreadUtils. The ids come from the OpenTelemetry span when that mode is enabled and a span
 * exists, and otherwise from the agent's own span event.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import io.opentelemetry.api.trace.Span;

import org.apache.log4j.MDC;

/**
 * LoggingEvent 构造时，将trace信息写入log4j的MDC
 */
public class Log4jEventInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object targetObject, Object[] args, String className, String methodName) {
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        // add traceId
        if (spanEvent != null) {
            String traceId = null;
            String spanId = null;
            Span span = spanEvent.getOtelSpan();
            // Both conditions are needed: with OpenTelemetry on but no span attached, the ids fall
            // back to the span event's own values.
            if (AgentConfigManager.isApmOtelEnabled() && span != null) {
                traceId = TraceCollector.getOtelTraceId(span);
                spanId = TraceCollector.getOtelSpanId(span);
            } else {
                traceId = spanEvent.getTraceId();
                spanId = spanEvent.getSpanId();
            }

            MDC.put("apm-traceid", traceId);
            MDC.put("apm-spanid", spanId);
            ThreadUtils.updateThreadName(traceId, ExceptionConfig.isLogPrintTrace());
        } else {
            // The log4j MDC is per thread, so removing the keys when no span event is active keeps
            // ids left by an earlier traced request on this thread out of this event.
            MDC.remove("apm-traceid");
            MDC.remove("apm-spanid");
            ThreadUtils.resetThreadName();
        }
        // add gtraceId
        String gtraceId = TraceCollector.getVirtualTraceId();
        if (gtraceId != null) {
            MDC.put("apm-gtraceid", gtraceId);
        } else {
            MDC.remove("apm-gtraceid");
        }

        return null;
    }

    @Override
    public void onError(Object targetObject, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object targetObject, Object[] args, Object returnObject, String className, String methodName) {

    }

}
