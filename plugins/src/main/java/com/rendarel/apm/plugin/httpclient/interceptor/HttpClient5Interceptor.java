/*
 * Traces classic HttpClient 5 request execution, where the first argument is an optional target
 * HttpHost and the second is the request. onStart reports the call to HttpClientCollector and
 * overwrites the identity headers. It then calls setHeaders to open a client span and write
 * trace-propagation headers into the outgoing request. onFinally reads the response's status, body
 * and env id header, closes the span and reports the response close. The thread-local
 * ExcludePluginLocal flag suppresses only the HttpClientCollector calls, never the TraceCollector
 * ones. A streaming response entity carries the span's request body on its lops attribute to the
 * entity-reading interceptor.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.routing.RoutingSupport;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpClient5Interceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className,
                            String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // Only a ClassicHttpRequest in the second slot is traced; any other call passes
                // through with no headers, span or metrics.
                if (args[1] != null && args[1] instanceof ClassicHttpRequest) {
                    HttpHost httpHost;
                    // Without an explicit host, the target is derived from the request itself; if
                    // that also yields null, the host is recorded as "unknown".
                    if (args[0] != null && args[0] instanceof HttpHost) {
                        httpHost = (HttpHost) args[0];
                    } else {
                        httpHost = RoutingSupport.determineHost((ClassicHttpRequest) args[1]);
                    }
                    String hostUri;

                    if (httpHost == null) {
                        hostUri = "unknown";
                    } else {
                        hostUri = httpHost.toURI();
                    }
                    ClassicHttpRequest httpRequest = ((ClassicHttpRequest) args[1]);
                    String requestUri = httpRequest.getUri().getRawPath();
                    String httpMethod = "unknown";
                    // Requests that are not an HttpUriRequest keep the method "unknown" in both
                    // metrics and the span.
                    if (args[1] instanceof HttpUriRequest) {
                        httpMethod = ((HttpUriRequest) args[1]).getMethod();
                    }
                    // The exclude flag skips only this metrics call; header injection and the span
                    // below still run.
                    if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
                        HttpClientCollector.onStart(hostUri, requestUri, httpMethod, HttpClientType.HttpClient5.name());
                    }
                    // Each identity header is removed before it is added, so the request ends up
                    // with exactly one value, the local one, even if the caller already set that
                    // header.
                    Header[] envIdheaders = httpRequest.getHeaders(Headers.ENV_ID.getValue());
                    if (envIdheaders != null && envIdheaders.length > 0) {
                        httpRequest.removeHeaders(Headers.ENV_ID.getValue());
                    }
                    httpRequest.addHeader(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));

                    Header[] domainIdheaders = httpRequest.getHeaders(Headers.DOMAIN_ID.getValue());
                    if (domainIdheaders != null && domainIdheaders.length > 0) {
                        httpRequest.removeHeaders(Headers.DOMAIN_ID.getValue());
                    }
                    httpRequest.addHeader(Headers.DOMAIN_ID.getValue(),
                            String.valueOf(IdentityConfigManager.getDomainId()));

                    Header[] domainTypeheaders = httpRequest.getHeaders(Headers.DOMAIN_TYPE.getValue());
                    if (domainTypeheaders != null && domainTypeheaders.length > 0) {
                        httpRequest.removeHeaders(Headers.DOMAIN_TYPE.getValue());
                    }
                    httpRequest.addHeader(Headers.DOMAIN_TYPE.getValue(),
                            String.valueOf(IdentityConfigManager.getDomainType()));

                    // getUri inside setHeaders can throw URISyntaxException; the catch below logs
                    // it, and the identity headers already added stay on the request.
                    setHeaders(className, methodName, requestUri, httpMethod, httpRequest);
                }

            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    private void setHeaders(String className, String methodName, String requestUri, String httpMethod, HttpRequest httpRequest) throws URISyntaxException {
        // When no span is returned, the body, tags and trace headers are skipped, but the gtrace,
        // user flag and transaction headers further down are still added.
        SpanEvent spanEvent = TraceCollector.onStart(className, methodName, HttpClientType.HttpClient5.name(), httpMethod, "CLIENT");

        if (spanEvent != null) {
            collectRequestBody(httpRequest);
            spanEvent.addTag("url", httpRequest.getRequestUri());
            spanEvent.addTag("httpMethod", httpMethod);
            TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(),"http.method", httpMethod);
            TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), "http.url", httpRequest.getUri().toString());

            // The downstream side receives a newly generated span id, while this span's own event
            // id goes out as the source event id.
            String nextSpanId = spanEvent.generateNextSpanId();
            String traceId = spanEvent.getTraceId();
            Header[] traceIdheaders = httpRequest.getHeaders(Headers.TRACE_ID.getValue());
            // Existing span and source event headers are removed only when a trace id header is
            // already present.
            if (traceIdheaders != null && traceIdheaders.length > 0) {
                httpRequest.removeHeaders(Headers.TRACE_ID.getValue());
                httpRequest.removeHeaders(Headers.SPAN_ID.getValue());
                httpRequest.removeHeaders(Headers.SOURCE_EVENT_ID.getValue());
            }
            httpRequest.addHeader(Headers.TRACE_ID.getValue(), traceId);
            httpRequest.addHeader(Headers.SPAN_ID.getValue(), nextSpanId);
            httpRequest.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
            // The policy header is sent only when the span carries a sampling policy.
            if (spanEvent.hasSamplingPolicy()) {
                httpRequest.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
            }

            // OpenTelemetry propagation headers are injected into a scratch map and then copied
            // with addHeader, which appends them next to any header of the same name.
            Map<String, String> headers = new HashMap<>();
            TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
            if (!headers.isEmpty()) {
                headers.forEach((k, v) -> {
                    httpRequest.addHeader(k, v);
                });
            }
        }

        // These headers are added whether or not a span exists, and earlier values are not
        // removed; blank strings are skipped.
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            httpRequest.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }
        String userFlag = TraceCollector.getUserFlag();
        if (!StringUtils.isBlank(userFlag)) {
            httpRequest.addHeader(Headers.USER_FLAG.getValue(), userFlag);
        }

        List<String> txName = TransactionCollector.getTxName();
        // A null or empty transaction list adds no header; otherwise the names are joined by
        // StringUtils.joinTxList with a comma separator.
        if (txName != null && txName.size() > 0) {
            httpRequest.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
        }
    }

    /**
     * Reads the request entity into a requestBody tag only when body collection is on and the
     * entity is not streaming, because reading a streaming entity here would consume content that
     * the client still has to send. A request with no entity makes isStreaming throw. That
     * failure, like any read failure, is swallowed, so setHeaders goes on to add the tags and
     * headers.
     */
    private void collectRequestBody(HttpRequest httpRequest) {
        try {
            if (httpRequest instanceof ClassicHttpRequest && AgentConfigManager.isCollectHttpClientBody()) {
                HttpEntity httpEntity = ((ClassicHttpRequest) httpRequest).getEntity();
                if (!httpEntity.isStreaming()) {
                    TraceCollector.addTag("requestBody", EntityUtils.toString(httpEntity), AgentConfigManager.getCollectBodyLength());
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e,
                        String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // The throwable is reported to the span on every error while the collector is
                // enabled; only the metrics report obeys the exclude flag.
                TraceCollector.onError(e);
                if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
                    HttpClientCollector.onThrowable(e);
                }
            }
        } catch (Exception e1) {
            LogFactory.getLogger().log(Level.SEVERE, "", e1);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result,
                          String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // Mirrors the onStart guard, so only calls that onStart handled are finished here.
                if (args[1] != null && args[1] instanceof ClassicHttpRequest) {
                    String envId = null;
                    // envId stays null when there is no ClassicHttpResponse or the response lacks
                    // the env id header; only the first header value is used.
                    if (result != null && result instanceof ClassicHttpResponse) {
                        ClassicHttpResponse httpResponse = (ClassicHttpResponse) result;
                        collectResponseBody(httpResponse);
                        Header[] httpResponseheaders = httpResponse.getHeaders(Headers.ENV_ID.getValue());
                        if (httpResponseheaders.length > 0) {
                            envId = httpResponseheaders[0].getValue();
                        }

                        // The status code goes to the metrics collector keyed by the request's raw
                        // path, and onto the span both as a plain tag and as the http.status_code
                        // attribute.
                        int code = httpResponse.getCode();
                        if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
                            HttpClientCollector.onStatusCode(((ClassicHttpRequest) args[1]).getUri().getRawPath(), code);
                        }
                        TraceCollector.addTag("code", String.valueOf(code));
                        TraceCollector.addOtelAttribute("http.status_code", String.valueOf(code));
                    }
                    // The span is closed whether or not a response was obtained.
                    TraceCollector.onFinally();
                    if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
                        HttpClientCollector.onResponseClose(envId);
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * A non-streaming response entity is read straight into a responseBody tag. A streaming one is
     * left unread so the application can still consume it. If that entity is instrumented, the
     * current span's requestBody tag is copied to its lops attribute, where
     * HttpClient5EntityUtilInterceptor later finds it and tags both bodies. A null entity is
     * neither read nor marked, and any failure is swallowed.
     */
    private void collectResponseBody(ClassicHttpResponse result) {
        try {
            if (AgentConfigManager.isCollectHttpClientBody()) {
                HttpEntity httpEntity = result.getEntity();
                if(httpEntity!=null&&!httpEntity.isStreaming()) {
                    TraceCollector.addTag("responseBody", EntityUtils.toString(httpEntity),AgentConfigManager.getCollectBodyLength());
                }else if(httpEntity instanceof TransformAccess){
                    SpanEvent spanEvent = TraceCollector.getSpanEvent();
                    if (spanEvent != null) {
                        String requestBody = (String) spanEvent.getTags().get("requestBody");
                        if (requestBody != null) {
                            ( (TransformAccess) httpEntity).setLopsAttribute(requestBody);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
