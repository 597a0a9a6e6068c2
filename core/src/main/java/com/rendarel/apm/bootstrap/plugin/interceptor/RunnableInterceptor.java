/*
 * Restores trace context inside the run of a task that implements TransformAccess, using the
 * nine-value list that AsyncProxyCreate stored on it. onStart consumes the list and starts an
 * ASYNC_THREAD trace or sets the global trace id. It then fills the user flag, policy id,
 * transaction name and call-stack tag, and onFinally clears them and closes the trace. Two
 * thread-local fields pair the calls within a thread: context records which class set up the
 * context, and hasParent marks runs nested inside an open trace, which are left alone.
 */
package com.rendarel.apm.bootstrap.plugin.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.profiler.ClassStackTagType;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.List;

public class RunnableInterceptor implements Interceptor {

    /**
     * Class name of the run that set up context in this thread; only a finishing run of that same
     * class tears it down.
     */
    private ThreadLocal<String> context = new ThreadLocal<String>();

    /**
     * Holds "true" when onStart found an open trace, which tells onFinally to reset only this
     * flag.
     */
    private ThreadLocal<String> hasParent = new ThreadLocal<String>();


    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {
            if (!(object instanceof TransformAccess)) {
                return null;
            }
            Object lopsAttribute = ((TransformAccess) object).getLopsAttribute();
            // A missing or non-list attribute means the task was not prepared by AsyncProxyCreate
            // or was already consumed.
            if (lopsAttribute == null || !(lopsAttribute instanceof List)) {
                return null;
            }

            // hasParent is checked first, so a task run inside an already traced call keeps that
            // trace instead of starting another.
            if (hasParent()) {
                hasParent.set("true");
                return null;
            } else if (context.get() == null) {
                // Claims this thread for className and then clears the task's attribute, so
                // running the same object again does not reuse its ids.
                context.set(className);

                ((TransformAccess) object).setLopsAttribute(null);

                String traceId, spanId, txTag, gtraceId, userFlag, policyId;
                String otelTraceId, otelSpanId;
                List<String> txName;

                List<?> attrList = (List<?>) lopsAttribute;

                // Indices follow the order AsyncProxyCreate writes: trace id, span id, global
                // trace id, transaction name, user flag, tag, policy id, OpenTelemetry trace id,
                // OpenTelemetry span id.
                traceId = (String) attrList.get(0);
                spanId = (String) attrList.get(1);
                gtraceId = (String) attrList.get(2);
                txName = (List<String>) attrList.get(3);
                userFlag = (String) attrList.get(4);
                txTag = (String) attrList.get(5);
                policyId = (String) attrList.get(6);
                otelTraceId = (String) attrList.get(7);
                otelSpanId = (String) attrList.get(8);

                // A trace is started only when both ids are present; otherwise just the global
                // trace id is set.
                if (traceId != null && spanId != null) {
                    StartTraceRequest traceRequest = new StartTraceRequest(className, methodName, traceId, spanId, gtraceId);
                    traceRequest.setKind("ASYNC_THREAD");
                    traceRequest.setSource(methodName + "()");
                    traceRequest.setRealSource(methodName + "()");

                    traceRequest.setDomainId(String.valueOf(IdentityConfigManager.getDomainId()));

                    traceRequest.setPolicyId(policyId);

                    traceRequest.setOtelSpanId(otelSpanId);
                    traceRequest.setOtelTraceId(otelTraceId);

                    TraceCollector.onStart(traceRequest);
                } else if (gtraceId != null) {
                    TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gtraceId);
                }

                if (userFlag != null) {
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
                }

                // A policy id already present in the thread is kept; the captured one only fills
                // an empty slot.
                if (TraceCollector.POLICY_ID_THREAD_LOCAL.get() == null && policyId != null) {
                    TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);
                }

                if (txName != null) {
                    TransactionCollector.setTxName(txName);

                }
                if (txTag != null) {
                    ProfilerService.getInstance().addCallstackTag(ClassStackTagType.API, txTag);
                }
            }

        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }
        return null;
    }

    /**
     * Same test as ProxyHandler: any current span not from java/lang/Thread counts as a parent.
     */
    private boolean hasParent() {
        SpanEvent parent = TraceCollector.getSpanEvent();
        if (parent != null && !"java/lang/Thread".equals(parent.getClassName())) {
            return true;
        }
        return false;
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
            // Matches onStart, which does nothing for other objects.
            if (!(object instanceof TransformAccess)) {
                return;
            }

            // Example: an outer run of class A sets context to A. A nested run of class B with
            // hasParent unset finds that A differs from B and leaves everything in place, so only
            // A's own onFinally clears the context.
            if (hasParent.get() == null || !"true".equals(hasParent.get())) {
                String contextValue = context.get();
                if (contextValue != null && contextValue.equals(className)) {
                    // Clears every value onStart may have set and resets context, then tags the
                    // span with the thread name and ends the trace with 200.
                    TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
                    TraceCollector.POLICY_ID_THREAD_LOCAL.set(null);
                    ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
                    TransactionCollector.clear();
                    context.set(null);
                    Thread t = Thread.currentThread();
                    String name = t.getName();
                    TraceCollector.addTag("threadName", name);
                    TraceCollector.onFinally(200);
                }
            } else {
                // A nested run only resets its own flag, so the enclosing run's state is
                // untouched.
                hasParent.set(null);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
