/*
 * In onStart, reports a jetcd watcher error: it records the failure against the current trace,
 * passes the exception to the collectors, and sets JetcdContext.HAS_ERROR_LOCAL.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.common.exception.EtcdException;

/**
 * Processes jetcd WatcherImpl error response.
 */
public class WatcherImplHandleErrorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (JetcdCollector.INSTANCE.isEnable()) {
                // A first argument that is missing or is not an EtcdException throws here. The
                // catch below logs it at SEVERE, and the call still returns normally.
                EtcdException exception = (EtcdException) args[0];
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                // Outside a trace the span is null, so the watcher error is recorded with a null
                // trace id and the null span is still passed to TraceCollector.onError.
                JetcdCollector.onWatcherError(spanEvent != null ? spanEvent.getTraceId() : null);
                TraceCollector.onError(spanEvent, exception);
                JetcdCollector.onException(exception);
                JetcdContext.HAS_ERROR_LOCAL.set(Boolean.TRUE);
            }
        } catch (Exception watcherImplHandlerErrorException) {
            LogFactory.getLogger().log(Level.SEVERE, "", watcherImplHandlerErrorException);
        }
        // An empty array is returned on every path, including when the collector is disabled or a
        // step failed.
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className,
                        String methodName) {
        //not implement do nothing
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className,
                          String methodName) {
        //not implement do nothing
    }

}
