/*
 * Restores, inside a thread's run, the trace context that ThreadInterceptor stored in
 * AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL when the thread was created. onStart reads the
 * nine-value list and starts an ASYNC_THREAD trace or sets the global trace id. It then fills the
 * user flag, policy id, transaction name and call-stack tag, and onFinally clears these and closes
 * the trace. Unlike RunnableInterceptor, there is no check for an already open parent trace.
 */
package com.rendarel.apm.bootstrap.plugin.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.profiler.ClassStackTagType;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.List;

public class ThreadRunInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {

            List attrList = AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL.get();
            // Cleared at once, so any later read in this thread finds nothing and the same ids are
            // not applied twice.
            AsyncLocal.LIST_INHERITABLE_THREAD_LOCAL.set(null);
            if (attrList != null) {
                // The index order must match the Arrays.asList call in ThreadInterceptor.onStart.
                String traceId = (String) attrList.get(0);
                String spanId = (String) attrList.get(1);
                String gtraceId = (String) attrList.get(2);
                List<String> txName = (List<String>) attrList.get(3);
                String userFlag = (String) attrList.get(4);
                String txTag = (String) attrList.get(5);
                String policyId = (String) attrList.get(6);
                String otelTraceId = (String) attrList.get(7);
                String otelSpanId = (String) attrList.get(8);


                // Both ids are needed for a trace; otherwise only the global trace id is restored.
                if (traceId != null && spanId != null) {
                    StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId, gtraceId);
                    startTraceRequest.setKind("ASYNC_THREAD");
                    startTraceRequest.setSource(methodName + "()");
                    startTraceRequest.setDomainId(String.valueOf(IdentityConfigManager.getDomainId()));
                    startTraceRequest.setRealSource(methodName + "()");
                    startTraceRequest.setPolicyId(policyId);
                    startTraceRequest.setOtelTraceId(otelTraceId);
                    startTraceRequest.setOtelSpanId(otelSpanId);
                    TraceCollector.onStart(startTraceRequest);
                } else if (gtraceId != null) {
                    TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gtraceId);
                }
                if (userFlag != null) {
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
                }
                // A policy id already set in this thread wins over the captured one.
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

        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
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
            // Runs on every exit whether or not onStart found a list, so the thread-locals are
            // cleared and onFinally(200) is called even for threads that carried no context.
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
            TraceCollector.POLICY_ID_THREAD_LOCAL.set(null);
            ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
            TransactionCollector.clear();
            // The executing thread's name is added as a tag before the trace is closed with 200.
            Thread t = Thread.currentThread();

            String name = t.getName();
            TraceCollector.addTag("threadName", name);
            TraceCollector.onFinally(200);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
