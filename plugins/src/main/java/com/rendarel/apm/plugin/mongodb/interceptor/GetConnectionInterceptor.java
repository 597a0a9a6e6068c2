/*
 * Times the checkout of a connection from a pool. onStart opens a span and starts the collector's
 * connection timing under the server address from slot 0 of the pool's fields. onError hands the
 * exception to both the collector and the trace. onFinally closes the span and ends the connection
 * timing. The span is sent only when it took at least the collector's time threshold, and it is
 * tagged with whether a connection was returned. Each hook runs only while the collector is
 * enabled and logs its own Exceptions.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.connection.ServerId;

public class GetConnectionInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                TraceCollector.onStart(className, methodName, "MongoDb");
                ServerId serverId = (ServerId) ((AttributeAccess) obj).getLopsFileds()[0];
                MongoDbCollector.connectionOnStart(serverId.getAddress().toString());
            }
        } catch (Exception getConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getConnectionException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable ex, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                MongoDbCollector.connectionOnThrowable(ex);
                TraceCollector.onError(ex);
            }
        } catch (Exception getConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getConnectionException);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object ret, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                // onFinally(false) hands back the span, and the code below decides whether to send
                // it. For example, with a threshold of 10 and a time used of 3, nothing is sent,
                // but the connection timing still ends.
                SpanEvent spanEvent = TraceCollector.onFinally(false);
                // A null return from the checkout is tagged "Failed"; any connection object is
                // tagged "Successful".
                String result = (ret == null) ? "Failed" : "Successful";
                if (spanEvent != null) {
                    long timeUsed = spanEvent.getTimeUsed();
                    if (timeUsed >= MongoDbCollector.getTimeSpanThreshold()) {
                        spanEvent.addTag("Result", result);
                        TraceCollector.sendSpanEvent(spanEvent);
                    }
                }
                MongoDbCollector.connectionOnFinally();
            }
        } catch (Exception getConnectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getConnectionException);
        }
    }
}
