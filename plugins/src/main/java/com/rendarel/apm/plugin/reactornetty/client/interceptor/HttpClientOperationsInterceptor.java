/*
 * Closes the request span when an HttpResponse reaches HttpClientOperations.onInboundNext, using
 * the context map stored on the operations object. It tags the span with the status code, ends it
 * through TraceCollector, and reports the status and response close to HttpClientCollector,
 * passing along the trace id and the response's env id header.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.netty.handler.codec.http.HttpResponse;

import java.util.Map;

/**
 * HttpClientOperations
 */
public class HttpClientOperationsInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        // Inbound messages that are not HttpResponse, such as content chunks, are ignored.
        if ((HttpClientCollector.INSTANCE.isEnable()) && "onInboundNext".equals(methodName) && param[1] instanceof HttpResponse
                && invoker instanceof TransformAccess) {
            //获取保存的上下文
            Object object = ((TransformAccess) invoker).getLopsAttribute();
            if (object != null) {
                Map<String, Object> map = (Map<String, Object>) object;
                // spanevent and url come from HttpClientFinalizerInterceptor and
                // HttpClientHandlerInterceptor; either may be absent, giving null.
                SpanEvent spanEvent = (SpanEvent) map.get("spanevent");
                String url = (String) map.get("url");

                HttpResponse response = (HttpResponse) param[1];
                // For a 404 Not Found response, code is 404 and the span gets the tag code with
                // the string "404".
                int code = response.status().code();
                String envId = response.headers().get(Headers.ENV_ID.getValue());
                // traceId stays null when there is no span event, and both collector calls below
                // still run with it.
                String traceId = null;
                if (spanEvent != null) {
                    traceId = spanEvent.getTraceId();
                    spanEvent.addTag("code", String.valueOf(code));
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
                // Reported asynchronously with the stored map and the response status code, before the
                // close, which reads the error flag that a status of 400 or more sets.
                HttpClientCollector.onStatusCodeAsync(url, code, map, traceId);
                //记录请求的响应
                HttpClientCollector.onResponseCloseAsync(envId, map, traceId);

            }
        }
        return null;
    }


    @Override
    public void onFinally(Object invoker, Object[] param, Object result, String invokerClassName, String methodName) {

    }

    @Override
    public void onError(Object invoker, Object[] param, Throwable exception, String invokerClassName,
                        String methodName) {

    }

}
