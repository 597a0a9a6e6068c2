/*
 * Invocation handler behind the task proxies built by AsyncProxyCreate. It restores the submitting
 * thread's trace context around a call to run on the wrapped object and forwards every other
 * method unchanged. The captured values are held in fields set once by a constructor. A run call
 * starts an ASYNC_THREAD trace or sets the global trace id, then sets the user flag, transaction
 * name and call-stack tag. It then invokes the target and finally clears that state and closes the
 * trace, unless a traced caller is already open in the thread.
 */
package com.rendarel.apm.bootstrap.plugin.collector;

import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.profiler.ClassStackTagType;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProxyHandler implements InvocationHandler {

    /**
     * The wrapped target; every proxied call is forwarded to it by reflection.
     */
    private Object obj;
    private String traceId;
    private String gtraceId;
    private String spanId;
    private List<String> txName;
    private String userFlag;
    private String txTag;
    private String policyId;

    private String otelTraceId;
    private String otelSpanId;

    /**
     * Leaves otelTraceId and otelSpanId null, so a trace started from this handler carries no
     * OpenTelemetry ids.
     */
    public ProxyHandler(Object obj, String traceId, String spanId, String gtraceId,
                        List<String> txName, String userFlag, String txTag,
                        String policyId) {
        this.obj = obj;
        this.traceId = traceId;
        this.spanId = spanId;
        this.gtraceId = gtraceId;
        this.txName = txName;
        this.userFlag = userFlag;
        this.txTag = txTag;
        this.policyId = policyId;
    }

    public ProxyHandler(Object obj, String traceId, String spanId, String gtraceId,
                        List<String> txName, String userFlag, String txTag,
                        String policyId, String otelTraceId, String otelSpanId) {
        this.obj = obj;
        this.traceId = traceId;
        this.gtraceId = gtraceId;
        this.spanId = spanId;
        this.txName = txName;
        this.userFlag = userFlag;
        this.txTag = txTag;
        this.policyId = policyId;
        this.otelTraceId = otelTraceId;
        this.otelSpanId = otelSpanId;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Records whether run is nested inside an already open trace. When true, the context is
        // neither set up nor torn down here.
        boolean hasParent = false;
        if ("run".equals(methodName)) {
            if (hasParent()) {
                hasParent = true;
            } else {
                // A full trace needs both ids. With only the global trace id, that id is set alone
                // and no trace is started.
                if (traceId != null && spanId != null) {
                    StartTraceRequest startTraceRequest = new StartTraceRequest(obj.getClass().getName(), methodName, traceId, spanId, gtraceId);
                    startTraceRequest.setKind("ASYNC_THREAD");
                    startTraceRequest.setSource(methodName + "()");
                    startTraceRequest.setRealSource(methodName + "()");
                    startTraceRequest.setPolicyId(policyId);
                    startTraceRequest.setDomainId(String.valueOf(IdentityConfigManager.getDomainId()));
                    startTraceRequest.setOtelTraceId(otelTraceId);
                    startTraceRequest.setOtelSpanId(otelSpanId);
                    TraceCollector.onStart(startTraceRequest);
                } else if (gtraceId != null) {
                    TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gtraceId);
                }

                if (userFlag != null) {
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
                }
                if (txName != null) {
                    TransactionCollector.setTxName(txName);

                }
                if (txTag != null) {
                    ProfilerService.getInstance().addCallstackTag(ClassStackTagType.API, txTag);
                }
            }
            try {
                // For a no-argument run, args is null, which Method.invoke accepts for a method
                // with no parameters.
                return method.invoke(obj, args);
            } catch (InvocationTargetException e) {
                Throwable ex = e.getTargetException();
                TraceCollector.onError(ex);
                throw ex;
            } catch (Exception e) {
                TraceCollector.onError(e);
                throw e;
            } finally {
                // Cleanup runs after both a normal return and an exception, so the thread does not
                // keep this task's ids for its next work. It also tags the span with the executing
                // thread's name and ends the trace with 200.
                if (!hasParent) {
                    TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
                    TraceCollector.POLICY_ID_THREAD_LOCAL.set(null);
                    ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
                    TransactionCollector.clear();
                    Thread t = Thread.currentThread();
                    String name = t.getName();
                    TraceCollector.addTag("threadName", name);
                    TraceCollector.onFinally(200);
                }
            }
        }
        // Methods other than run, such as equals or toString, go straight to the target. They are
        // also unwrapped, so callers see the original exception.
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable ex = e.getTargetException();
            throw ex;
        }
    }

    /**
     * A current span whose class is not java/lang/Thread means a trace is already open in this
     * thread; a span from java/lang/Thread does not count as a parent.
     */
    private boolean hasParent() {
        SpanEvent parent = TraceCollector.getSpanEvent();
        if (parent != null && !"java/lang/Thread".equals(parent.getClassName())) {
            return true;
        }
        return false;
    }
}
