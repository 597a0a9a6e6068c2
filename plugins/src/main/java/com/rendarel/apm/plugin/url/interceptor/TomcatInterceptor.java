/*
 * Traces requests entering Tomcat's connector by passing the catalina Request and Response to
 * UrlInterceptor at entry and exit. It carries request state across async dispatch using the
 * request's attribute fields. On entry, a non-null first field marks a resumed request whose state
 * is restored instead of starting a trace. On exit, that field on an async request saves and
 * clears thread state instead of finishing. ResponseCache holds the response for the duration of
 * the call.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.ResponseCache;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * 用于处理Tomcat的servlet
 * 
 */
public class TomcatInterceptor implements Interceptor {
    
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // 请求，响应拦截
        try {
            UrlInterceptor.initServletType();

            org.apache.catalina.connector.Request request = (org.apache.catalina.connector.Request) args[0];
            org.apache.catalina.connector.Response response = (org.apache.catalina.connector.Response) args[1];
            // 缓存响应对象
            ResponseCache.setResponse(response);

            if (UrlStatsCollector.INSTANCE.isEnable()) {
                if (args[0] instanceof AttributeAccess) {
                    Object[] fields = ((AttributeAccess) args[0]).getLopsFileds();
                    if (fields[0] != null) {// getLopsFileds不为空 说明是异步请求的第二次进入
                        if (args[0] instanceof TransformAccess) {
                            UrlInterceptor.saveAsyncData((TransformAccess) args[0]);
                            // Returning null here skips before(), so no second trace begins for
                            // the resumed dispatch.
                            return null;
                        }
                    }
                }
                UrlInterceptor.before(request, response, className, methodName, WebContainerType.Tomcat.toString());
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {

            // The exception is recorded on the trace and in URL stats; the status code is left to
            // after().
            TraceCollector.onError(e);
            UrlStatsCollector.onThrowable(e);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Cleared first and unconditionally, so the cached response does not outlive this call
            // even when stats are disabled or an early return follows.
            ResponseCache.clear();
            if (UrlStatsCollector.INSTANCE.isEnable()) {
                Request request = (Request) args[0];
                Response response = (Response) args[1];

                if (args[0] instanceof AttributeAccess) {
                    Object[] fields = ((AttributeAccess) args[0]).getLopsFileds();
                    // All three conditions must hold; a request not in async mode is finished by
                    // after() even when the field is set.
                    if (fields[0] != null && args[0] instanceof TransformAccess && request.isAsync()) {
                        UrlInterceptor.clearAsyncData((TransformAccess) args[0]);
                        return;
                    }
                }
                UrlInterceptor.after(request, response, WebContainerType.Tomcat.toString());
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
