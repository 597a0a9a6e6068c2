/*
 * Opens a trace span around function initialization when the collector is enabled, using the
 * stored function name plus ".init" as its source. The name comes from LoadFunctionInterceptor, so
 * a load that sets it has to run before this init span starts. When init finishes, the span's
 * trace id and elapsed time go to ProcessInvokeInterceptor through its static setters. That lets
 * the next invocation span be tagged with init data and have its start moved back.
 */
package com.rendarel.apm.plugin.functiongraph.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.functiongraph.collector.FunctiongraphCollector;

import java.lang.reflect.InvocationTargetException;

/**
 * Function init trace agent
 */
public class InitializeFunctionInterceptor implements Interceptor {

    /**
     * Static and shared by every instance, so all init spans use whatever name the last
     * setFunctionName call stored.
     */
    private static String functionName;

    public Object[] onStart(Object target, Object[] args, String className, String method) {
        if (FunctiongraphCollector.INSTANCE.isEnable()) {
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, method, null, null, null);
            startTraceRequest.setKind("Functiongraph");

            startTraceRequest.setSource(functionName + ".init");
            startTraceRequest.setRealSource(functionName + ".init");
            TraceCollector.onStart(startTraceRequest);

            // Read right after TraceCollector.onStart, so it yields the id of the init span just
            // opened.
            ProcessInvokeInterceptor.setInitTraceId(TraceCollector.getTraceId());
        }
        return null;
    }

    public void onError(Object target, Object[] args, Throwable throwable, String className, String method) {
        if (FunctiongraphCollector.INSTANCE.isEnable()) {
            // Reflective calls wrap the function's exception, so it is unwrapped to record the
            // real cause.
            if (throwable instanceof InvocationTargetException) {
                TraceCollector.onError(((InvocationTargetException) throwable).getTargetException());
            } else {
                TraceCollector.onError(throwable);
            }
        }
    }

    public void onFinally(Object target, Object[] args, Object result, String className, String method) {
        if (FunctiongraphCollector.INSTANCE.isEnable()) {
            // Closes the init span with status 200 and hands its measured duration to the invoke
            // interceptor.
            SpanEvent spanEvent = TraceCollector.onFinally(200);
            long timeUsed = spanEvent.getTimeUsed();
            ProcessInvokeInterceptor.setInitTime(timeUsed);
        }
    }

    public static String getFunctionName() {
        return functionName;
    }

    public static void setFunctionName(String functionName) {
        InitializeFunctionInterceptor.functionName = functionName;
    }
}
