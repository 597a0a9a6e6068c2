/*
 * Restores trace context when the client re-enters its asynchronous request method on a thread
 * that has no current span. onStart finds the FailureTrackingResponseListener among the arguments,
 * sets the span stored on it as the thread's span, and restores the URL info locals. onFinally
 * clears the span again, but only on calls where onStart set it, as tracked by a per-thread flag.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

public class RecursiveAsyncRequestInterceptor implements Interceptor {
    private static final String LISTENER_CLASS_NAME = "org.elasticsearch.client.RestClient$FailureTrackingResponseListener";
    /**
     * Per-instance ThreadLocal that marks the calls where onStart installed a span, so onFinally
     * does not clear a span owned by other code.
     */
    private final ThreadLocal<Boolean> isRecursiveCallLocal = new ThreadLocal<Boolean>();

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {

                SpanEvent spanEvent = TraceCollector.getSpanEvent();

                // When a span is already present, the call belongs to a request already traced on
                // this thread, and nothing is changed.
                if (spanEvent == null) {

                    Object listener = null;

                    // the listener sits at a different argument position depending on the client version
                    if (args[2].getClass().getName().equals(LISTENER_CLASS_NAME)) {
                        listener = args[2];
                    } else if (args[5].getClass().getName().equals(LISTENER_CLASS_NAME)) {
                        listener = args[5];
                    } else if (args[6].getClass().getName().equals(LISTENER_CLASS_NAME)) {
                        listener = args[6];
                    }else  {
                    	// When no listener is found at any known position, the call stays untraced
                    	// and the flag is not set.
                    	return new Object[0];
                    }

                    isRecursiveCallLocal.set(Boolean.TRUE);

                    spanEvent = (SpanEvent)TransformAccessUtils.getFromLopsAttributeMap(listener, "spanEvent");
                    TraceCollector.setSpanEvent(spanEvent);

                    EsUtils.saveUrlInfoLocalsFromObj(listener);
                }
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                Boolean isRecursiveCall = this.isRecursiveCallLocal.get();
                if (isRecursiveCall != null && isRecursiveCall.equals(Boolean.TRUE)) {
                    // Removing the value, rather than setting it to FALSE, leaves nothing behind
                    // on pooled threads.
                    this.isRecursiveCallLocal.remove();
                    TraceCollector.setSpanEvent(null);
                }
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }

}
