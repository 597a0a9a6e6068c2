/*
 * Captures the creating thread's trace context while a thread is being constructed, for
 * ThreadRunInterceptor to restore when that thread runs. onStart opens an ASYNC_THREAD span and
 * stores a nine-value list in AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL, and onFinally clears that
 * list and closes the span. The list is therefore set only for the length of the intercepted call.
 */
package com.rendarel.apm.bootstrap.plugin.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.Arrays;
import java.util.List;

public class ThreadInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // The third argument is taken as the thread name; threads named Keep-Alive-Timer are
            // never handled, in onStart or in onFinally.
            String threadName = String.valueOf(args[2]);
            if ("Keep-Alive-Timer".equals(threadName)) {
                return null;
            }
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            // Context already handed off from this span is not captured again.
            if (spanEvent != null && spanEvent.getNextSpanId() != null) {
                return null;
            }
            Boolean context = AsyncLocal.CONTEXT.get();
            // A set flag means AsyncInterceptor is active in this thread and already carries the
            // context, so this thread creation is not handled separately.
            if (context != null) {
                return null;
            }
            String nextSpanId = null, traceId = null;
            String otelTraceId = null, otelSpanId = null;
            spanEvent = TraceCollector.onStart(className, methodName, "ASYNC_THREAD");
            // Tells onFinally that a span was opened here and must be closed.
            AsyncLocal.ONSTART.set(true);

            if (spanEvent != null) {
                TraceCollector.addTag("RunnableName", threadName);
                traceId = spanEvent.getTraceId();
                nextSpanId = spanEvent.generateNextSpanId();

                // A next span id longer than 100 characters drops both trace ids, leaving only the
                // global trace id to pass on.
                if (nextSpanId != null && nextSpanId.length() > 100) {
                    traceId = null;
                    nextSpanId = null;
                }
                if (spanEvent.getOtelSpan() != null) {
                    otelTraceId = TraceCollector.getOtelTraceId(spanEvent.getOtelSpan());
                    otelSpanId = TraceCollector.getOtelSpanId(spanEvent.getOtelSpan());
                }
            }
            List<String> txName = TransactionCollector.getTxName();
            String gtraceId = TraceCollector.getVirtualTraceId();
            String userFlag = TraceCollector.getUserFlag();
            String txTag = ProfilerService.getInstance().getTxTag();
            String policyId = TraceCollector.getPolicyId();
            // Unlike AsyncInterceptor, a user flag alone is not enough to store the list; a trace
            // id or global trace id is needed. The order matches what ThreadRunInterceptor reads.
            if (traceId != null || gtraceId != null) {
                AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL.set(Arrays.asList(traceId, nextSpanId, gtraceId, txName, userFlag, txTag, policyId, otelTraceId, otelSpanId));
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "ThreadInterceptor onStart:", exception);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            TraceCollector.onError(e);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "ThreadInterceptor onError:", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            String threadName = String.valueOf(args[2]);
            if ("Keep-Alive-Timer".equals(threadName)) {
                return;
            }
            // Returning here leaves AsyncInterceptor's span and flags for its own onFinally.
            Boolean context = AsyncLocal.CONTEXT.get();
            if (context != null) {
                return;
            }
            // Cleared once construction ends, so later thread creations in this thread do not pick
            // up stale ids.
            AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL.set(null);

            if (AsyncLocal.ONSTART.get() != null) {
                AsyncLocal.ONSTART.remove();
                TraceCollector.onFinally();
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "ThreadInterceptor onFinally:", ex);
        }
    }
}
