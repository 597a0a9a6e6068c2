/*
 * Intercepts a call whose first argument is a task and attaches the current trace context to it.
 * onStart opens an ASYNC_THREAD span, derives a child span id and collects the global trace id,
 * transaction name, user flag, tag, policy id and OpenTelemetry ids. It then replaces args[0]
 * through AsyncProxyCreate. The AsyncLocal flags CONTEXT and ONSTART link onStart to onFinally in
 * the same thread: CONTEXT guards against re-entry, and ONSTART marks that a span must be closed.
 */
package com.rendarel.apm.bootstrap.plugin.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.collector.AsyncProxyCreate;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.List;

public class AsyncInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            SpanEvent spanEvent = TraceCollector.getSpanEvent();
            // A span that has already produced a next span id means context was handed off for
            // this call. Nothing is added and no flag is set, so onFinally does nothing either.
            if (spanEvent != null && spanEvent.getNextSpanId() != null) {
                return null;
            }

            // A set flag means an outer intercepted call in this thread is still running, so
            // nested calls are not handled again.
            Boolean context = AsyncLocal.CONTEXT.get();
            if (context != null) {
                return null;
            }
            // Set before the null check so that onFinally clears it on every later exit path.
            AsyncLocal.CONTEXT.set(true);
            if (args[0] == null) {
                return null;
            }
            String argsClassName = args[0].getClass().getName();
            // Same rule as AsyncProxyCreate: only TransformAccess objects and sun., java., javax.
            // or Lambda classes are given the context.
            if (!(args[0] instanceof TransformAccess) && !argsClassName.startsWith("sun.")
                    && !argsClassName.startsWith("java.") && !argsClassName.startsWith("javax.") && !argsClassName.contains("Lambda")) {
                return null;
            }

            String traceId = null, nextSpanId = null;
            String otelTraceId = null, otelSpanId = null;
            spanEvent = TraceCollector.onStart(className, methodName, "ASYNC_THREAD");
            // Marks that onFinally must close the span, even when onStart returns early below.
            AsyncLocal.ONSTART.set(true);

            if (spanEvent != null) {
                TraceCollector.addTag("RunnableName", args[0].getClass().getName());
                nextSpanId = spanEvent.generateNextSpanId();
                traceId = spanEvent.getTraceId();

                // A next span id longer than 100 characters, for example 101, drops both ids. The
                // task then gets no trace link and carries only the global trace id and user flag.
                if (nextSpanId != null && nextSpanId.length() > 100) {
                    nextSpanId = null;
                    traceId = null;
                }
                if (spanEvent.getOtelSpan() != null) {
                    otelSpanId = TraceCollector.getOtelSpanId(spanEvent.getOtelSpan());
                    otelTraceId = TraceCollector.getOtelTraceId(spanEvent.getOtelSpan());
                }
            }
            String gtraceId = TraceCollector.getVirtualTraceId();

            List<String> txName = TransactionCollector.getTxName();
            String userFlag = TraceCollector.getUserFlag();
            String txTag = ProfilerService.getInstance().getTxTag();
            String policyId = TraceCollector.getPolicyId();
            // With no trace id, global trace id or user flag there is nothing to pass on, so the
            // argument stays unchanged; the span opened above is still closed in onFinally.
            if (traceId == null && gtraceId == null && userFlag == null) {
                return null;
            }
            args[0] = AsyncProxyCreate.getProxyObject(args[0], traceId, nextSpanId, gtraceId, txName,
                    userFlag, txTag, policyId, otelTraceId, otelSpanId);
            // Returns the same array, now holding the replacement at index 0; every other path
            // returns null.
            return args;
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "AsyncInterceptor onStart error", e);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            TraceCollector.onError(e);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Only a thread that passed the first check in onStart has CONTEXT set. It is removed
            // here, and the span is closed only if onStart got as far as starting one.
            Boolean context = AsyncLocal.CONTEXT.get();
            if (context != null) {
                AsyncLocal.CONTEXT.remove();
                if (AsyncLocal.ONSTART.get() != null) {
                    AsyncLocal.ONSTART.remove();
                    TraceCollector.onFinally();
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
