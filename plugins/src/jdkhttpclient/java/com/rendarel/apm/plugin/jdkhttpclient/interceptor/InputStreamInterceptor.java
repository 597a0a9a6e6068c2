/*
 * Finishes a traced request when its response body stream, normal or error, is closed.
 * JDKHttpClientInterceptor copies the connection's attribute map onto the returned stream and adds
 * the connection under "connection". onFinally uses that connection to read the status code and
 * env id header, ends the span and reports status and close asynchronously. It then clears the
 * attribute on both the connection and the stream. Clearing the connection's attribute is what
 * stops DisconnectInterceptor from reporting the same request a second time.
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
 * HttpInputStream / ErrorStream close 方法拦截器
 */
public class InputStreamInterceptor implements Interceptor {

    @Override
    public void onError(Object result, Object[] args, Throwable throwable, String clazzName, String method) {

    }

    @Override
    public Object[] onStart(Object obj, Object[] args, String clazzName, String method) {
        return new Object[0];
    }

    @Override
    public void onFinally(Object clazz, Object[] args, Object result, String clazzName, String method) {
        try {
            if (!checkType(clazz)) {
                return;
            }
            Object attribute = ((TransformAccess)clazz).getLopsAttribute();
            Map<String, Object> map = (Map<String, Object>) attribute;
            // Map keys are shared with JDKHttpClientInterceptor: "spanevent" is put there in
            // setAllHeaders, and "connection" in onFinally for the stream getters.
            Object connection = map.get("connection");
            Object span = map.get("spanevent");

            String traceId = null;
            // The connection's own attribute must still be set. If disconnect already reported the
            // request, it was cleared, and only the stream's attribute is reset below.
            if (connection != null && connection instanceof HttpURLConnection && connection instanceof TransformAccess
                    && ((TransformAccess)connection).getLopsAttribute() != null) {
                HttpURLConnection instance = (HttpURLConnection) connection;
                // On a failed read, code stays 0 and envId stays null, and both are still passed
                // to the collector.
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

                ((TransformAccess)connection).setLopsAttribute(null);
            }
            // attribute 重置
            ((TransformAccess)clazz).setLopsAttribute(null);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * Same test as DisconnectInterceptor.isEnable. After the first close the stream's attribute is
     * null, so later close() calls on the same stream report nothing.
     */
    private boolean checkType(Object clazz) {
        return HttpClientCollector.INSTANCE.isEnable() && clazz instanceof TransformAccess &&
                ((TransformAccess)clazz).getLopsAttribute() != null && ((TransformAccess)clazz).getLopsAttribute() instanceof Map;
    }

}
