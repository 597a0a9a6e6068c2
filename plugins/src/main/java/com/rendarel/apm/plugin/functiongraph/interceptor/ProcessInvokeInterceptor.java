/*
 * Wraps each function invocation in a trace span. onStart parses the invocation event as JSON and
 * reads trace-context fields from its top level or its "headers" object. It then starts the
 * function collector and a sampled span. On the first span after load or init, it folds those
 * earlier phases into the span: it tags their durations, moves the start time back, and prefixes
 * the method name. The static fields are filled by the load and initialize interceptors and
 * cleared here once used, so only one span picks each up. onError records the unwrapped exception,
 * and onFinally closes the span with status 200 and then the collector.
 */
package com.rendarel.apm.plugin.functiongraph.interceptor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.function.runtime.context.FunctionInstance;
import com.huawei.function.runtime.rpc.generate.InvokeRequest;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.functiongraph.collector.FunctionGraphSampleFilter;
import com.rendarel.apm.plugin.functiongraph.collector.FunctiongraphCollector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Function invoke trace agent.
 */
public class ProcessInvokeInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();
    /**
     * Converts milliseconds to nanoseconds when shifting the span's nano start time.
     */
    public static final long NANO_TO_MILLI = 1000000L;


    /**
     * Set by the initialize interceptor; while it is non-null, the next span also consumes
     * initTime.
     */
    private static String initTraceId;
    private static String loadTime;
    private static long initTime;
    /**
     * Boxed so that null can mean nothing is pending; initTime is primitive, so its use is gated
     * on initTraceId instead.
     */
    private static Long preloadTime;

    public Object[] onStart(Object target, Object[] args, String className, String method) {
        try {

            if (FunctiongraphCollector.INSTANCE.isEnable()) {
                Method functionMethod = FunctionInstance.getFunctionMethod();
                String functionMethodName = functionMethod.getDeclaringClass().getTypeName() + "." + functionMethod.getName();
                String traceId = null;
                String spanId = null;
                String domainId = null;
                String domainType = null;
                String sourceEventId = null;
                String gtraceId = null;
                String userFlag = null;
                String policyId = null;
                String envId = null;
                // The request event is taken as UTF-8 JSON. A non-object body throws here, which
                // the outer handler logs, and no span is started.
                String value = ((InvokeRequest) args[0]).getEvent().toStringUtf8();
                JsonObject event = new JsonParser().parse(value).getAsJsonObject();

                if (event != null) {
                    JsonObject eventJson = event.getAsJsonObject();
                    JsonObject headers = getHeaderJson(eventJson);
                    // Each field is read from the event's top level first, falling back to the
                    // headers object when that value is missing or blank.
                    domainId = get(Headers.DOMAIN_ID.getValue(), eventJson, headers);
                    domainType = get(Headers.DOMAIN_TYPE.getValue(), eventJson, headers);
                    traceId = get(Headers.TRACE_ID.getValue(), eventJson, headers);
                    spanId = get(Headers.SPAN_ID.getValue(), eventJson, headers);
                    sourceEventId = get(Headers.SOURCE_EVENT_ID.getValue(), eventJson, headers);
                    envId = get(Headers.ENV_ID.getValue(), eventJson, headers);
                    gtraceId = get(Headers.GTRACE_ID.getValue(), eventJson, headers);
                    userFlag = get(Headers.USER_FLAG.getValue(), eventJson, headers);
                    policyId = get(Headers.POLICY_ID.getValue(), eventJson, headers);
                }

                // envId is dropped when TraceCollector reports that the caller's domain differs.
                if (!TraceCollector.isSameDomain(domainId, domainType)) {
                    envId = null;
                }

                FunctiongraphCollector.onStart(functionMethodName, envId);

                StartTraceRequest startTraceRequest = new StartTraceRequest(className, method, traceId, spanId, gtraceId);
                startTraceRequest.setKind("Functiongraph");

                startTraceRequest.setSource(functionMethodName);
                startTraceRequest.setRealSource(functionMethodName);
                startTraceRequest.setSourceEventId(sourceEventId);
                startTraceRequest.setDomainId(domainId);
                startTraceRequest.setDomainType(domainType);
                startTraceRequest.setPolicyId(policyId);

                onStartSpanEvent(startTraceRequest);

                // Stored per thread after the span starts so later collector code on this thread
                // can read them.
                TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
                TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ProcessInvokeInterceptor onStart error", e);
        }
        return null;
    }

    /**
     * Returns null when "headers" is absent or is not a JSON object; Gson's getAsJsonObject throws
     * for non-objects, which is caught here.
     */
    private JsonObject getHeaderJson(JsonObject event) {
        JsonObject headers = null;
        try {
            JsonElement headersElement = event.get("headers");
            headers = (headersElement != null) ? headersElement.getAsJsonObject() : null;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "failed to analysis header", e);
        }
        return headers;
    }

    /**
     * A value that is present but not a primitive makes getAsString throw, which propagates to the
     * handler in onStart.
     */
    private String get(String key, JsonObject event, JsonObject headers) {
        JsonElement jsonElement = event.get(key);

        String value = (jsonElement != null) ? jsonElement.getAsString() : null;

        if (StringUtils.isBlank(value) && headers != null) {
            jsonElement = headers.get(key);

            value = (jsonElement != null) ? jsonElement.getAsString() : null;
        }

        return value;
    }

    private void onStartSpanEvent(StartTraceRequest startTraceRequest) {
        // The sample filter must be attached before TraceCollector.onStart so it takes part in the
        // sampling decision.
        startTraceRequest.setSampleFilter(new FunctionGraphSampleFilter());
        SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);

        if (spanEvent != null) {
            long startTime = spanEvent.getStartTime();
            long startNanoTime = spanEvent.getStartNanoTime();
            String invokeMethod = spanEvent.getMethod();

            // For example, a start of 10000 ms with initTime 300, preloadTime 50 and loadTime
            // "200" becomes 9450 ms. The nano start drops by 550 × 1,000,000, and "process"
            // becomes "load | preload | init | process".
            if (initTraceId != null) {
                TraceCollector.addTag("initTraceId", initTraceId);
                TraceCollector.addTag("initTime", String.valueOf(initTime) + " ms");

                startTime = startTime - initTime;
                startNanoTime = startNanoTime - initTime * NANO_TO_MILLI;
                // Cleared once used so later invocations are not shifted again.
                initTraceId = null;
                invokeMethod = "init | " + invokeMethod;
            }

            if (preloadTime != null) {
                TraceCollector.addTag("preloadTime", preloadTime + " ms");

                startTime = startTime - preloadTime;
                startNanoTime = startNanoTime - preloadTime * NANO_TO_MILLI;
                preloadTime = null;
                invokeMethod = "preload | " + invokeMethod;
            }

            if (loadTime != null) {
                TraceCollector.addTag("loadTime", loadTime + " ms");

                long loadTimeUsed = Long.valueOf(loadTime);
                startTime = startTime - loadTimeUsed;
                startNanoTime = startNanoTime - loadTimeUsed * NANO_TO_MILLI;
                loadTime = null;
                invokeMethod = "load | " + invokeMethod;
            }

            // The shifted times and the prefixed name are written back onto the span opened above.
            spanEvent.setStartNanoTime(startNanoTime);
            spanEvent.setStartTime(startTime);
            spanEvent.setMethod(invokeMethod);
        }
    }

    public void onError(Object target, Object[] args, Throwable throwable, String className, String method) {

        if (FunctiongraphCollector.INSTANCE.isEnable()) {
            if (throwable instanceof InvocationTargetException) {
                TraceCollector.onError(((InvocationTargetException) throwable).getTargetException());
            } else {
                TraceCollector.onError(throwable);
            }
            // The function collector is marked failed as well as the trace span.
            FunctiongraphCollector.onError();
        }
    }

    public void onFinally(Object target, Object[] args, Object result, String className, String method) {
        try {
            if (FunctiongraphCollector.INSTANCE.isEnable()) {
                // The span is always closed with status 200, even after onError has recorded an
                // exception.
                TraceCollector.onFinally(200);
                FunctiongraphCollector.onFinally();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ProcessInvokeInterceptor onFinally error", e);
        }
    }

    public static String getLoadTime() {
        return loadTime;
    }

    public static void setLoadTime(String loadTime) {
        ProcessInvokeInterceptor.loadTime = loadTime;
    }

    public static long getInitTime() {
        return initTime;
    }

    public static void setInitTime(long initTime) {
        ProcessInvokeInterceptor.initTime = initTime;
    }

    public static String getInitTraceId() {
        return initTraceId;
    }

    public static void setInitTraceId(String initTraceId) {
        ProcessInvokeInterceptor.initTraceId = initTraceId;
    }

    public static long getPreloadTime() {
        return preloadTime;
    }

    public static void setPreloadTime(long preloadTime) {
        ProcessInvokeInterceptor.preloadTime = preloadTime;
    }
}
