/*
 * Instruments HttpURLConnection so each outbound request gets a client span and propagated trace
 * headers. On a connection's first connect(), onStart starts the span and a collector entry. It
 * then writes identity, trace, policy and OpenTelemetry headers into both userHeaders and
 * requests, and stores the attribute map on the connection. A connect() on an already connected
 * object is flagged through a thread-local and skipped. For connect, onError and onFinally end the
 * trace according to whether it failed. For the two stream getters, they either report the failure
 * or hand the map to the returned stream, so InputStreamInterceptor can finish the request on
 * close.
 */
package com.rendarel.apm.plugin.jdkhttpclient.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.AgentUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.net.www.MessageHeader;

/**
 * HttpURLConnection 请求方法拦截器
 */
public class JDKHttpClientInterceptor implements Interceptor {
    /**
     * Set by onError when connect fails, read by onFinally and then reset to null, so one call's
     * error does not carry into the next connect on this thread.
     */
    private ThreadLocal<Boolean> hasErrorThreadLocal = new ThreadLocal<Boolean>();
    /**
     * True while a connect on an already connected object is being skipped. onFinally resets it to
     * false, so the next connect on this thread is traced normally.
     */
    private ThreadLocal<Boolean> isConected = new ThreadLocal<Boolean>();

    static {

        // On Java 9 and later, opens the java.base package sun.net.www to this class's module so
        // MessageHeader can be used. On Java 8, Class.forName throws ClassNotFoundException and
        // the block does nothing.
        try {
            Class.forName("java.lang.Module", false, null); // Java 8 中不存在 Module 类，Java 9 及以上存在
            Instrumentation instrumentation = AgentUtils.getInstrumentation();
            Module targetModule = JDKHttpClientInterceptor.class.getModule();
            LogFactory.getLogger().log(Level.SEVERE, targetModule.toString());
            Module srcModule = Object.class.getModule();
            LogFactory.getLogger().log(Level.SEVERE, "srcModule: " + srcModule.getName() + srcModule.getPackages() + " targetModule: " + targetModule.getName() + targetModule.getPackages());
            // Only extraOpens is non-empty; the other redefineModule arguments are empty, so
            // nothing else about java.base changes.
            Map<String, Set<Module>> extraOpens = Map.of("sun.net.www", Set.of(targetModule));
            Set<Module> extraReads = Set.of();
            Map<String, Set<Module>> extraExports = Map.of();
            Set<Class<?>> extraUses = Set.of();
            Map<Class<?>, List<Class<?>>> extraProvides = Map.of();
            instrumentation.redefineModule(srcModule, extraReads, extraExports, extraOpens, extraUses, extraProvides);
        } catch (ClassNotFoundException e) {
            // nothing
        }
    }
    @Override
    public Object[] onStart(Object obj, Object[] args, String clazzName, String method) {
        if (HttpClientCollector.INSTANCE.isEnable()) {
            try {
                // If the target is not an HttpURLConnection, this cast throws before any tracing
                // starts, and the catch below logs it.
                HttpURLConnection connection = (HttpURLConnection) obj;
                if ("connect".equals(method) && obj instanceof AttributeAccess) {
                    // Indices follow JDKHttpClientListener.getFields: connected, userHeaders,
                    // requests.
                    Object[] objects = ((AttributeAccess) obj).getLopsFileds();
                    Boolean connected = (Boolean) objects[0];
                    MessageHeader userHeaders = (MessageHeader) objects[1];
                    MessageHeader requests = (MessageHeader) objects[2];
                    // A connect on an already connected object sends nothing new, so no span is
                    // started. The flag tells onError and onFinally to ignore this call.
                    if (connected != null && connected) {
                        isConected.set(true);
                        return new Object[0];
                    }

                    URL url = connection.getURL();
                    String hostUri = getHostUri(url);
                    String uri = url.toString();
                    String httpMethod = connection.getRequestMethod();
                    // The span is started before any header is written, because setAllHeaders
                    // takes the trace id, next span id and event id from it. If it is null, only
                    // identity headers and collector data are produced.
                    SpanEvent currentSpanevent = TraceCollector.onStart(clazzName, method, HttpClientType.Jdkhttpclient.name(), httpMethod, OtelSpanKind.CLIENT.name());
                    Map<String, Object> attrs = HttpClientCollector.onStartAsync(hostUri, uri, httpMethod, HttpClientType.Jdkhttpclient.name());
                    setAllHeaders(userHeaders, requests, currentSpanevent, uri, httpMethod, attrs);
                    String gTraceId = TraceCollector.getVirtualTraceId();
                    if (!StringUtils.isBlank(gTraceId)) {
                        addHeader(userHeaders, requests, Headers.GTRACE_ID.getValue(), gTraceId);
                    }

                    String userFlag = TraceCollector.getUserFlag();
                    if (!StringUtils.isBlank(userFlag)) {
                        addHeader(userHeaders, requests, Headers.USER_FLAG.getValue(), userFlag);
                    }
                    List<String> txName = TransactionCollector.getTxName();
                    if (txName != null && txName.size() > 0) {
                        addHeader(userHeaders, requests, Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
                    }

                    // 添加 map
                    if (attrs.size() > 0 && obj instanceof TransformAccess) {
                        ((TransformAccess)obj).setLopsAttribute(attrs);
                    }
                    
                    if (currentSpanevent != null) {
                        Span otelSpan = currentSpanevent.getOtelSpan();
                        TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
                        TraceCollector.addOtelAttribute(otelSpan, "http.url", uri);
                    }
                }
            } catch (Exception e) {
                LogFactory.log(e);
            }
        }
        // Every path returns an empty array.
        return new Object[0];
    }

    private String getHostUri(URL url) {
        StringBuilder hostUriB = new StringBuilder();
        try {
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), null, null, null);
            hostUriB.append(uri.toString());
        } catch (URISyntaxException e) {
            hostUriB.append(url.getProtocol()).append("://");
            if (url.getUserInfo() != null) {
                hostUriB.append(url.getUserInfo()).append("@");
            }
            hostUriB.append(url.getHost());
            if (url.getPort() != -1) {
                hostUriB.append(":").append(url.getPort());
            }
        }
        return hostUriB.toString();
    }

    /**
     * Env, domain and domain type headers are added even without a span. Trace, span and source
     * event ids, the policy id and OpenTelemetry context are added only when a span exists, and
     * only then is the span put into attrs under "spanevent", the key the other interceptors read.
     */
    private void setAllHeaders(MessageHeader userHeaders, MessageHeader requests, SpanEvent currentSpanevent, String uri, String method, Map<String, Object> attrs) {
        addHeader(userHeaders, requests, Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
        addHeader(userHeaders, requests, Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
        addHeader(userHeaders, requests, Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
        if (currentSpanevent != null) {
            currentSpanevent.addTag("url", uri);
            currentSpanevent.addTag("httpMethod", method);
            // The span id sent downstream comes from generateNextSpanId, while the current span's
            // event id goes in a separate header.
            String nextSpanId = currentSpanevent.generateNextSpanId();
            String traceId = currentSpanevent.getTraceId();
            addHeader(userHeaders, requests, Headers.TRACE_ID.getValue(), traceId);
            addHeader(userHeaders, requests, Headers.SPAN_ID.getValue(), nextSpanId);
            addHeader(userHeaders, requests, Headers.SOURCE_EVENT_ID.getValue(), currentSpanevent.getEventId());
            //放入spanevent
            attrs.put("spanevent", currentSpanevent);
            if (currentSpanevent.hasSamplingPolicy()) {
                //传入policy id
                addHeader(userHeaders, requests, Headers.POLICY_ID.getValue(), currentSpanevent.getPolicyId());
            }
            //传入otel context
            Map<String, String> carrier = new HashMap<>();
            // injectHeader fills carrier with the propagation entries for the OpenTelemetry span,
            // and each entry is copied into both header sets.
            TraceCollector.injectHeader(carrier, currentSpanevent.getOtelSpan());
            if (!carrier.isEmpty()) {
                carrier.forEach( (k, v) -> {
                    addHeader(userHeaders, requests, k, v);
                });
            }
        }
    }

    /**
     * Each header goes into both MessageHeader objects, and MessageHeader.add appends rather than
     * replaces, so a key already present ends up with two values.
     */
    private void addHeader(MessageHeader userHeaders, MessageHeader requests, String key, String value) {
        userHeaders.add(key, value);
        requests.add(key, value);
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable throwable, String clazzName, String method) {
        try {
            if (!HttpClientCollector.INSTANCE.isEnable()) {
                return;
            }
            // A failed connect on a fresh connection sets the error flag for onFinally and reports
            // the throwable synchronously against the current trace. The stream getters instead
            // report through the stored map.
            if ("connect".equals(method)) {
                Boolean isConnected = isConected.get();
                if (isConnected == null || !isConnected) {
                    hasErrorThreadLocal.set(Boolean.TRUE);
                    TraceCollector.onError(throwable);
                    HttpClientCollector.onThrowable(throwable);
                    HttpClientCollector.onResponseClose(null);
                }
            } else if ("getErrorStream".equals(method) || "getInputStream".equals(method)) {
                if (!(obj instanceof TransformAccess)) {
                    return;
                }
                // After reporting, the connection's attribute is cleared, so the following
                // onFinally has nothing to pass on and DisconnectInterceptor does not report this
                // request again.
                Object attribute = ((TransformAccess)obj).getLopsAttribute();
                if (attribute != null && attribute instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) attribute;
                    Object span = map.get("spanevent");
                    String traceId = null;
                    String envId = null;

                    if (span != null && span instanceof SpanEvent) {
                        SpanEvent spanevent = (SpanEvent) span;
                        traceId = spanevent.getTraceId();

                        // The span is marked as failed before it is finished; the order of these
                        // two calls matters.
                        TraceCollector.onError(spanevent, throwable);
                        TraceCollector.onFinallySpanEvent(spanevent);
                    }

                    // 异步采集
                    HttpClientCollector.onThrowableAsync(throwable, map, traceId);

                    HttpClientCollector.onResponseCloseAsync(envId, map, traceId);

                }
                ((TransformAccess)obj).setLopsAttribute(null);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String clazzName, String method) {
        try {
            if (!HttpClientCollector.INSTANCE.isEnable()) {
                return;
            }
            // Error path: TraceCollector.onFinally() runs and the attribute is dropped, because
            // the request is already reported. Success path: onFinally(false) runs and the
            // attribute is kept, so the stream or disconnect hooks can finish the span later.
            if ("connect".equals(method)) {
                Boolean isConnected = isConected.get();
                if (isConnected == null || !isConnected) {
                    Boolean hasError = hasErrorThreadLocal.get();
                    if (hasError != null && hasError) {
                        TraceCollector.onFinally();

                        if (obj instanceof TransformAccess) {
                            ((TransformAccess)obj).setLopsAttribute(null);
                        }
                    } else {
                        TraceCollector.onFinally(false);
                    }
                    // Both paths clear the per-thread collector state and the error flag, so the
                    // next connect on this thread starts clean.
                    HttpClientCollector.clear();
                    hasErrorThreadLocal.set(null);
                } else {
                    // Resets the skip flag that onStart set for this already connected call.
                    isConected.set(false);
                }
            } else if ("getErrorStream".equals(method) || "getInputStream".equals(method)) {
                if (!(obj instanceof TransformAccess)) {
                    return;
                }
                Object attribute = ((TransformAccess)obj).getLopsAttribute();

                // The same map object is shared with the returned stream, so
                // InputStreamInterceptor sees both "spanevent" and "connection". When the result
                // is null, as getErrorStream returns when there is no error response, nothing is
                // passed on and disconnect is left to finish the request.
                if (attribute != null && attribute instanceof Map && result != null && result instanceof TransformAccess) {
                    Map<String, Object> map = (Map<String, Object>) attribute;
                    //添加connection，供返回的字节流关闭时使用
                    map.put("connection", obj);
                    ((TransformAccess)result).setLopsAttribute(attribute);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
