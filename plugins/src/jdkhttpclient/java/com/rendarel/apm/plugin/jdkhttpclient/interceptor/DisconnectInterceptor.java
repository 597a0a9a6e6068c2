/*
 * Ends a traced request when disconnect() is called on a connection that still holds its
 * per-request attribute map. onFinally reads the response code and the env id header, tags the
 * stored span with the code and finishes it, then hands status and close events to the
 * asynchronous collector. Last, it clears the attribute, so neither this hook nor
 * InputStreamInterceptor reports the same request again. onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.jdkhttpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * HttpURLConnection disconnect 方法拦截器
 */
public class DisconnectInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String clazzName, String method) {
        return new Object[0];
    }

    @Override
    public void onError(Object result, Object[] args, Throwable throwable, String clazzName, String method) {

    }

    @Override
    public void onFinally(Object clazz, Object[] args, Object result, String clazzName, String method) {
        // Exceptions from tracing are caught and logged here, so they do not reach the
        // application's disconnect call.
        try {
            // Returns early when the collector is off, or when the attribute was already cleared,
            // for example because the response stream was closed first and reported the request.
            if (!isEnable(clazz)) {
                return;
            }
            Object attribute = ((TransformAccess)clazz).getLopsAttribute();
            Map<String, Object> map = (Map<String, Object>) attribute;
            Object span = map.get("spanevent");
            String traceId = null;

            HttpURLConnection instance = (HttpURLConnection) clazz;
            // If reading the response fails, for example when no response arrived, code stays 0
            // and envId stays null, and these defaults are still reported.
            int code = 0;
            String envId = null;
            try {
                code = instance.getResponseCode();
                envId = instance.getHeaderField(Headers.ENV_ID.getValue());
            } catch (Exception e) {

            }
            String url = instance.getURL().toString();

            // 添加http状态码
            if (span != null && span instanceof SpanEvent) {
                SpanEvent currentSpanevent = (SpanEvent) span;
                currentSpanevent.addTag("code", String.valueOf(code));
                traceId = currentSpanevent.getTraceId();
                TraceCollector.onFinallySpanEvent(currentSpanevent);
            }
            // 异步采集
            HttpClientCollector.onStatusCodeAsync(url, code, map, traceId);

            HttpClientCollector.onResponseCloseAsync(envId, map, traceId);

            ((TransformAccess)clazz).setLopsAttribute(null);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * True only when the collector is enabled and this connection still carries a Map attribute.
     * After the first report clears it, repeated disconnect calls do nothing.
     */
    private boolean isEnable(Object clazz) {
        return HttpClientCollector.INSTANCE.isEnable() && clazz instanceof TransformAccess &&
                ((TransformAccess)clazz).getLopsAttribute() != null && ((TransformAccess)clazz).getLopsAttribute() instanceof Map;
    }
}
