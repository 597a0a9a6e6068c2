/*
 * Routes URL-collection calls to the javax or jakarta servlet handler by one static flag, and
 * carries per-request thread data across async dispatches. initServletType must set the flag
 * before before or after runs, since their casts depend on it. clearAsyncData packs the thread's
 * span, stats map, transaction names, trace id and user flag into a RequestContext on a
 * TransformAccess and clears the thread. saveAsyncData later unpacks that object onto the thread
 * running the next dispatch.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统一处理
 */
public class UrlInterceptor {
    /** javax.Servlet */
    private static boolean javaxServlet = false;

    /**
     * 是否存在javax.servlet类
     *
     * @return true 表示使用 javax servlet，否则使用 jakarta servlet
     */
    public static boolean hasJavaxServlet() {
        return javaxServlet;
    }

    public static void setJavaxServlet(boolean servlet) {
        javaxServlet = servlet;
    }

    public static void before(
            Object request, Object response, String className, String methodName, String type) {
        // The flag picks both the casts and the handler class, so the arguments must belong to the
        // API it names.
        if (hasJavaxServlet()) {
            JavaxInterceptor.before(
                    (HttpServletRequest) request,
                    (HttpServletResponse) response,
                    className,
                    methodName,
                    type);
        } else {
            JakartaInterceptor.before(
                    (jakarta.servlet.http.HttpServletRequest) request,
                    (jakarta.servlet.http.HttpServletResponse) response,
                    className,
                    methodName,
                    type);
        }
    }

    public static void initServletType() {
        try {
            // Loading a javax request class decides the API: if it is found, javax wins even when
            // jakarta is also present; if it is absent, the flag falls back to jakarta.
            Class.forName("javax.servlet.http.HttpServletRequest");
            setJavaxServlet(true);
        } catch (ClassNotFoundException e) {
            setJavaxServlet(false);
        }
    }

    public static void after(Object request, Object response, String type) {
        // The status is read through whichever response API the flag selects, then passed to the
        // four-argument overload.
        after(request, response, type, hasJavaxServlet() ? ((HttpServletResponse) response).getStatus()
                : ((jakarta.servlet.http.HttpServletResponse) response).getStatus());
    }

    /**
     * As after(request, response, type), with the status given: a request that threw has the 500
     * that Jetty sets once its hook has returned.
     */
    public static void after(Object request, Object response, String type, int status) {
        // Same dispatch as before: the flag decides the casts and whether JavaxInterceptor or
        // JakartaInterceptor receives the status.
        if (hasJavaxServlet()) {
            JavaxInterceptor.after(
                    (HttpServletRequest) request,
                    (HttpServletResponse) response,
                    type,
                    status);
        } else {
            JakartaInterceptor.after(
                    (jakarta.servlet.http.HttpServletRequest) request,
                    (jakarta.servlet.http.HttpServletResponse) response,
                    type,
                    status);
        }
    }

    public static void saveAsyncData(TransformAccess args) {
        final Object context = args.getLopsAttribute();
        // Without a RequestContext in the attribute there is nothing to restore, and the thread is
        // left unchanged; a null also fails instanceof.
        if (context == null || !(context instanceof RequestContext)) {
            return;
        }
        final SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
        final Map<String, Object> map = ((RequestContext) context).getMap();
        final List<String> txName = ((RequestContext) context).getTxName();
        final String gTraceId = ((RequestContext) context).getgTraceId();
        final String userFlag = ((RequestContext) context).getUserFlag();
        // The attribute is emptied before restoring so that a later dispatch of the same request
        // cannot restore this data a second time.
        args.setLopsAttribute(null);
        TraceCollector.setSpanEvent(spanEvent);
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
        TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
        UrlStatsCollector.setThreadLocalMap(map);
        TransactionCollector.setTxName(txName);
    }

    /**
     * 异步分派时，将当前线程的追踪数据保存到 args 中，并清理线程上下文，
     * 供后续异步分派恢复使用。
     */
    public static void clearAsyncData(TransformAccess args) {
        // save the current thread data
        final SpanEvent spanEvent = TraceCollector.getSpanEvent();
        // These five values are read before the clears below because each clear empties the thread
        // state they come from.
        final Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        final List<String> txName = TransactionCollector.getTxName();
        final String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
        final String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();
        // then clear all the data
        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();
        // keep the old data to next method
        final RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setgTraceId(gTraceId);
        requestContext.setUserFlag(userFlag);
        // The thread now holds no request data; it lives only in this RequestContext until
        // saveAsyncData takes it back.
        args.setLopsAttribute(requestContext);
    }
}
