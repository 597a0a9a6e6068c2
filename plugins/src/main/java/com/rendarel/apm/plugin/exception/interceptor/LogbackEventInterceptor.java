/*
 * Does for logback's LoggingEvent what Log4jEventInterceptor does for log4j. On construction it
 * puts the current trace and span ids and the virtual trace id into the MDC, or removes them when
 * they are absent, and updates the thread name. Writes go through slf4j's MDC and fall back to
 * log4j's MDC when that call fails.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import io.opentelemetry.api.trace.Span;

import org.slf4j.MDC;

/**
 * LogbackEvent 构造时，将trace信息写入MDC
 */
public class LogbackEventInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object targetObject, Object[] args, String className, String methodName) {
        // The try exists because putMDC and removeMDC declare ClassNotFoundException; if one is
        // thrown, the remaining MDC updates are skipped and null is still returned.
        try {
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            // add traceId
            if (spanEvent != null) {
                String traceId = null;
                String spanId = null;
                Span span = spanEvent.getOtelSpan();
                // OpenTelemetry ids are used only when that mode is enabled and the span event
                // carries a span; otherwise the span event's own ids apply.
                if (AgentConfigManager.isApmOtelEnabled() && span != null) {
                    traceId = TraceCollector.getOtelTraceId(span);
                    spanId = TraceCollector.getOtelSpanId(span);
                } else {
                    traceId = spanEvent.getTraceId();
                    spanId = spanEvent.getSpanId();
                }

                putMDC("apm-traceid", traceId);
                putMDC("apm-spanid", spanId);
                ThreadUtils.updateThreadName(traceId, ExceptionConfig.isLogPrintTrace());
            } else {
                // The MDC is per thread, so a thread reused after a traced request would otherwise
                // stamp that request's ids on this event.
                removeMDC("apm-traceid");
                removeMDC("apm-spanid");
                ThreadUtils.resetThreadName();
            }
            // add gtraceId
            String gtraceId = TraceCollector.getVirtualTraceId();
            if (gtraceId != null) {
                putMDC("apm-gtraceid", gtraceId);
            } else {
                removeMDC("apm-gtraceid");
            }
        } catch (ClassNotFoundException ex) {
        }

        return null;
    }

    // slf4j的MDC不可用时退回到log4j的MDC
    private void putMDC(String key, String value) throws ClassNotFoundException {
        try {
            MDC.put(key, value);
        } catch (Throwable t) {
            org.apache.log4j.MDC.put(key, value);
        }
    }

    private void removeMDC(String key) throws ClassNotFoundException {
        try {
            MDC.remove(key);
        } catch (Throwable t) {
            org.apache.log4j.MDC.remove(key);
        }
    }

    @Override
    public void onError(Object targetObject, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object targetObject, Object[] args, Object returnObject, String className, String methodName) {

    }

}
