/*
 * Records request and response bodies on a trace span around a call whose first argument is an
 * HttpClient 4 HttpEntity, when both the collector and body collection are enabled. onStart opens
 * a span only for a non-null streaming entity, and onFinally applies the same test before it adds
 * the body tags and closes that span, which keeps the two paired. onError reports the throwable
 * whenever both switches are on, whatever the entity.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.http.HttpEntity;

public class EntityUtilInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable() && AgentConfigManager.isCollectHttpClientBody()) {
            HttpEntity httpEntity = (HttpEntity) args[0];
            if (httpEntity != null && httpEntity.isStreaming()) {
                TraceCollector.onStart(className, methodName, HttpClientType.Httpclient4.name());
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
                    // The request text arrives through the entity's lops attribute; when nothing
                    // was stored there, no requestBody tag is added.
                    String requestBody = (String) ((TransformAccess) httpEntity).getLopsAttribute();
                    if (requestBody != null) {
                        TraceCollector.addTag("requestBody", requestBody,AgentConfigManager.getCollectBodyLength());
                    }
                }
                // The call's result is taken as the response text, and String.valueOf turns a null
                // result into the text "null"; both tags receive the configured body length as
                // their third argument.
                TraceCollector.addTag("responseBody", String.valueOf(result),AgentConfigManager.getCollectBodyLength());
                TraceCollector.onFinally();
            }
        }
    }
}
