/*
 * Traces requests handled by Jetty's Server class by calling UrlInterceptor at entry and exit, and
 * carries request state across async dispatch. args[2] and args[3] are the request and response. A
 * non-null second attribute field on args[1] marks a request being resumed or suspended: onStart
 * restores the saved state and skips tracing, and onFinally saves and clears state when the
 * channel reports async started. A flag set by onError makes onFinally report status 500.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.eclipse.jetty.server.AsyncContextState;

/**
 * 用于处理Jetty的servlet
 * 主要是请求：org.eclipse.jetty.server.Server
 * 
 */
public class JettyInterceptor implements Interceptor {

    /**
     * Set by onError: the request threw, and Jetty answers 500 once the hook has returned.
     */
    private final ThreadLocal<Boolean> thrown = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // 请求，响应拦截
        try {
            // This runs on every call, before the Server class check and the enable check.
            UrlInterceptor.initServletType();

            if ("org.eclipse.jetty.server.Server".equals(object.getClass().getName())) {

                Object request = args[2];
                Object response = args[3];

                if (UrlStatsCollector.INSTANCE.isEnable()) {
                    if (args[1] instanceof AttributeAccess) {
                        Object[] fields = ((AttributeAccess) args[1]).getLopsFileds();
                        if (fields[1] != null) {
                            if (args[1] instanceof TransformAccess) {
                                UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
                                // Returning null here skips before(), so no new trace is started
                                // for the resumed dispatch.
                                return null;
                            }
                        }
                    }
                    UrlInterceptor.before(request, response, className, methodName,
                            WebContainerType.Jetty.toString());
                }
            }

        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

        return new Object[0];
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // The flag is read and removed before anything else, so an early return or exception
        // cannot leave it set for the next request on this thread.
        boolean threw = thrown.get() != null;
        thrown.remove();
        try {
            if (UrlStatsCollector.INSTANCE.isEnable()
                    && "org.eclipse.jetty.server.Server".equals(object.getClass().getName())) {

                Object request = args[2];
                Object response = args[3];

                if (args[1] instanceof AttributeAccess) {
                    Object[] fields = ((AttributeAccess) args[1]).getLopsFileds();
                    if (fields[1] != null && args[1] instanceof TransformAccess) {
                        // Async started means the request is being suspended, so its state is
                        // saved and after() is left for a later pass.
                        AsyncContextState as = (AsyncContextState) fields[1];
                        if (as.getHttpChannelState().isAsyncStarted()) {// 通过状态判断
                            UrlInterceptor.clearAsyncData((TransformAccess) args[1]);
                            return;
                        }
                    }
                }
                if (threw) {
                    // Status is forced to 500 when onError fired; otherwise the three-argument
                    // after() is used.
                    UrlInterceptor.after(request, response, WebContainerType.Jetty.toString(), 500);
                } else {
                    UrlInterceptor.after(request, response, WebContainerType.Jetty.toString());
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onError(Object object, Object[] args, Throwable jettye, String className, String methodName) {
        try {
            // The flag is set first, so onFinally still sees it if recording the error throws.
            thrown.set(Boolean.TRUE);
            TraceCollector.onError(jettye);
            UrlStatsCollector.onThrowable(jettye);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
