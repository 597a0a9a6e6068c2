/*
 * Instruments Undertow's servlet request handling so each request's URL statistics and trace are
 * collected. onStart picks the javax or jakarta servlet API. It then either starts collection
 * through UrlInterceptor.before or, on an ASYNC dispatch, restores thread data that an earlier
 * onFinally parked on the servlet request context. onError reports the throwable, and onFinally
 * either parks the thread data when the exchange was dispatched or completes collection through
 * UrlInterceptor.after. Each hook logs and swallows its own exceptions.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.handlers.ServletRequestContext;

import javax.servlet.DispatcherType;

/**
 * undertow拦截器
 */
public class UndertowInterceptor implements Interceptor {

    /**
     * 请求处理开始：args[0] 为 HttpServerExchange，args[1] 为 ServletRequestContext，
     * args[3] 为 DispatcherType。异步分派时恢复之前保存的数据并返回 null。
     */
    public Object[] onStart(Object originObject, Object[] args, String className, String methodName) {
        // The servlet type is detected on every call so that the casts here and in
        // checkDispatcherType match the API on the classpath.
        try {
            // 判断使用 javax 还是 jakarta servlet
            UrlInterceptor.initServletType();
            final ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
            final Object request;
            final Object response;
            request = servletRequestContext.getOriginalRequest();
            response = servletRequestContext.getOriginalResponse();
            // When URL collection is disabled, no thread state is touched and an empty array is
            // returned.
            if (!UrlStatsCollector.INSTANCE.isEnable()) {
                return new Object[]{};
            }
            // An ASYNC dispatch resumes state restored from the earlier pass, so before is skipped
            // and null is returned instead of the empty array.
            if (checkDispatcherType(args)) {
                return null;
            }
            UrlInterceptor.before(request, response, className, methodName, WebContainerType.Undertow.toString());
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onStart", ex);
        }

        return new Object[]{};
    }

    /**
     * 校验 DispatcherType 信息。
     * 若为 ASYNC 分派且 args[1] 可存取属性，则恢复保存的异步数据。
     *
     * @return 是否为已恢复数据的异步分派
     */
    private static boolean checkDispatcherType(Object[] args) {
        // Both branches make the same check against the javax or jakarta DispatcherType, so
        // args[3] must be of the type the flag selects.
        if (UrlInterceptor.hasJavaxServlet()) {
            final DispatcherType dispatcherType = (DispatcherType) args[3];
            if (dispatcherType == DispatcherType.ASYNC && args[1] instanceof TransformAccess) {
                UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
                return true;
            }
        } else {
            final jakarta.servlet.DispatcherType dispatcherType = (jakarta.servlet.DispatcherType) args[3];
            if (dispatcherType == jakarta.servlet.DispatcherType.ASYNC && args[1] instanceof TransformAccess) {
                UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the throwable with both the trace and URL collectors; finishing the request stays
     * with onFinally.
     */
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            TraceCollector.onError(throwable);
            UrlStatsCollector.onThrowable(throwable);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onError", ex);
        }
    }

    public void onFinally(Object target, Object[] args, Object retVal, String className, String methodName) {
        try {
            if (!UrlStatsCollector.INSTANCE.isEnable()) {
                return;
            }
            final ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
            final HttpServerExchange exchange = (HttpServerExchange) args[0];
            final Object request = servletRequestContext.getOriginalRequest();
            final Object response = servletRequestContext.getOriginalResponse();
            // A dispatched exchange will run again, so its trace, stats and transaction data move
            // onto args[1] for the ASYNC pass in onStart; otherwise the request ends here with its
            // response status.
            if (exchange.isDispatched() && args[1] instanceof TransformAccess) {
                UrlInterceptor.clearAsyncData((TransformAccess) args[1]);
            } else {
                UrlInterceptor.after(request, response, WebContainerType.Undertow.toString());
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onFinally", ex);
        }
    }
}
