/*
 * Copies the current trace, span and global trace ids into each new Log4jLogEvent's own context
 * data once its constructor finishes, as registered by Log4j2EventListener. It complements
 * Log4j2Interceptor, which writes the same keys into the thread's ThreadContext before the log
 * call runs.
 */
package com.rendarel.apm.plugin.exception.log4j2.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.util.StringMap;

public class Log4jLogEventInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // A frozen StringMap rejects writes, so the event's data is only changed while it is still
        // mutable.
        StringMap contextData = (StringMap) ((Log4jLogEvent) object).getContextData();
        if (!contextData.isFrozen()) {
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            String traceId = null;
            String spanId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
                spanId = spanEvent.getSpanId();
            }
            String gtraceId = TraceCollector.getVirtualTraceId();
            // The keys match those Log4j2Interceptor writes to ThreadContext.
            if (traceId != null) {
                contextData.putValue("apm-traceid", traceId);
                contextData.putValue("apm-spanid", spanId);
            } else {
                // Removal depends on whether the thread's ThreadContext holds the key, not on the
                // event's own map.
                if (ThreadContext.get("apm-traceid") != null) {
                    contextData.remove("apm-traceid");
                }
            }

            if (gtraceId != null) {
                contextData.putValue("apm-gtraceid", gtraceId);
            } else {
                if (ThreadContext.get("apm-gtraceid") != null) {
                    contextData.remove("apm-gtraceid");
                }
            }
        }

    }
}
