/*
 * Records request and response bodies on a trace span around a call whose first argument is an
 * HttpClient 5 HttpEntity, when both the collector and body collection are enabled. onStart opens
 * a span only for a non-null streaming entity, and onFinally applies the same test before it adds
 * the body tags and closes that span. onError reports the throwable whenever both switches are on.
 * The request text comes from HttpClient5Interceptor.collectResponseBody, which copies a span's
 * requestBody tag onto a streaming response entity's lops attribute.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.hc.core5.http.HttpEntity;

public class HttpClient5EntityUtilInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable() && AgentConfigManager.isCollectHttpClientBody()) {
            HttpEntity httpEntity = (HttpEntity) args[0];
            if (httpEntity != null && httpEntity.isStreaming()) {
                TraceCollector.onStart(className, methodName, HttpClientType.HttpClient5.name());
            }
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable() && AgentConfigManager.isCollectHttpClientBody()) {
            TraceCollector.onError(e);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable() && AgentConfigManager.isCollectHttpClientBody()) {
            HttpEntity httpEntity = (HttpEntity) args[0];
            if (httpEntity != null && httpEntity.isStreaming()) {
                if (httpEntity instanceof TransformAccess) {
                    // Non-null only when HttpClient5Interceptor stored a request body on this
                    // entity; otherwise no requestBody tag is added.
                    String requestBody = (String) ((TransformAccess) httpEntity).getLopsAttribute();
                    if (requestBody != null) {
                        TraceCollector.addTag("requestBody", requestBody,AgentConfigManager.getCollectBodyLength());
                    }
                }
                // String.valueOf turns a null result into the text "null"; both tags receive the
                // configured body length as their third argument.
                TraceCollector.addTag("responseBody", String.valueOf(result),AgentConfigManager.getCollectBodyLength());
                TraceCollector.onFinally();
            }
        }
    }
}
