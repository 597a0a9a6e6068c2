/*
 * Traces one blocking RPC to an HBase server, keyed by the server address in args[5]. onStart
 * opens a span and tells HBaseCollector that an RPC has started. onError records the failure
 * against the current trace id. onFinally tags the span with the address and closes both the span
 * and the RPC record. No table, command or row count is recorded here.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

public class CallBlockingMethodInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {
            // args[5] holds the address of the server being called
            if (HBaseCollector.INSTANCE.isEnable()) {
                String serverAddr = args[5].toString();

                // The returned span is not kept here; onFinally fetches the current one through
                // getSpanEvent.
                TraceCollector.onStart(className, methodName, "HBase");
                HBaseCollector.rpcCallOnStart(serverAddr);
            }
        } catch (Exception callException) {
            LogFactory.getLogger().log(Level.SEVERE, "", callException);
        }

        return new Object[0];
    }

    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                
                TraceCollector.onError(e);
                HBaseCollector.rpcCallOnError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception callException) {
            LogFactory.getLogger().log(Level.SEVERE, "", callException);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                SpanEvent event = TraceCollector.getSpanEvent();
                // The address is read again from args and not kept from onStart, so the
                // interceptor holds no state between hooks.
                String serverAddr = args[5].toString();
                if (event != null) {
                    event.addTag("Server Address", serverAddr);
                }
                // The span is closed before the RPC record, which is the reverse of the order used
                // by the table interceptors.
                TraceCollector.onFinally();
                HBaseCollector.rpcCallOnFinally();
            }
        } catch (Exception callException) {
            LogFactory.getLogger().log(Level.SEVERE, "", callException);
        }
    }
}
