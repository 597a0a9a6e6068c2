/*
 * Ends a reactor-netty client request whose connection failed, from the subscriber's onError. The
 * subscriber's first field is the sink, whose attribute map HttpObserverInterceptor filled. The
 * span in that map gets the error and is finished, and then HttpClientCollector counts the
 * throwable and closes the call with no response. Only onStart does work.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.Map;

/**
 * TcpClientSubscriber.onError (reactor-netty 0.9): the connection failed, so no response will end
 * the request. The sink holds the map that HttpObserverInterceptor stored: its span ends with the
 * error, and the call is counted as an error and closed.
 */
public class TcpClientSubscriberInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable() && invoker instanceof AttributeAccess && param[0] instanceof Throwable) {
                Object sink = ((AttributeAccess) invoker).getLopsFileds()[0];
                // Without a map on the sink there is nothing to end, so nothing is counted.
                if (sink instanceof TransformAccess && ((TransformAccess) sink).getLopsAttribute() instanceof Map) {
                    // The map is taken and the attribute cleared at once. A second onError on the
                    // same sink then finds no map, so the call is not ended or counted twice.
                    Map<String, Object> map = (Map<String, Object>) ((TransformAccess) sink).getLopsAttribute();
                    ((TransformAccess) sink).setLopsAttribute(null);
                    Throwable throwable = (Throwable) param[0];
                    SpanEvent spanEvent = (SpanEvent) map.get("spanevent");
                    // With no span the trace id stays null, yet the error and the close are still
                    // counted from the map.
                    String traceId = null;
                    if (spanEvent != null) {
                        traceId = spanEvent.getTraceId();
                        TraceCollector.onError(spanEvent, throwable);
                        TraceCollector.onFinallySpanEvent(spanEvent);
                    }
                    HttpClientCollector.onThrowableAsync(throwable, map, traceId);
                    HttpClientCollector.onResponseCloseAsync(null, map, traceId);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return null;
    }

    @Override
    public void onFinally(Object invoker, Object[] param, Object result, String invokerClassName, String methodName) {
    }

    @Override
    public void onError(Object invoker, Object[] param, Throwable exception, String invokerClassName,
                        String methodName) {
    }
}
