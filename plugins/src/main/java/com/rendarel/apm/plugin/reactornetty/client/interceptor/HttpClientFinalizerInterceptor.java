/*
 * Starts a ReactorNetty span when connect or _connect is called on an HttpClientFinalizer and
 * attaches the trace context to the finalizer's request configuration object, so later stages of
 * the same request can find it. onStart builds and stores the context map, and onFinally ends the
 * trace step with TraceCollector.onFinally(false). Both steps run only while HttpClientCollector
 * is enabled.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * HttpClientFinalizer
 */
public class HttpClientFinalizerInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable()) {
            SpanEvent spanEvent = TraceCollector
                    .onStart(invokerClassName, methodName, WebContainerType.ReactorNetty.name());
            //保存上下文
            Map<Object, Object> map = new HashMap<Object, Object>();
            // When onStart yields no span event, the spanevent key is left out, and
            // HttpClientOperationsInterceptor then skips its span close.
            if (spanEvent != null) {
                // The next span id is generated before the event is read back from TraceCollector
                // and stored.
                spanEvent.generateNextSpanId();
                map.put("spanevent", TraceCollector.getSpanEvent());
            }
            map.put("userFlag", TraceCollector.getUserFlag());
            map.put("gtraceId", TraceCollector.getVirtualTraceId());
            map.put("txName", TransactionCollector.getTxName());

            // config字段存有请求配置对象
            if (invoker instanceof AttributeAccess) {
                // Index 0 is the config field, the only one HttpClientFinalizerListener exposes.
                Object[] fileds = ((AttributeAccess) invoker).getLopsFileds();
                if (fileds[0] != null && fileds[0] instanceof TransformAccess && fileds[0] instanceof AttributeAccess) {
                    //传递上下文
                    ((TransformAccess) fileds[0]).setLopsAttribute(map);
                }
            }
        }
        return null;
    }



    @Override
    public void onFinally(Object invoker, Object[] param, Object result, String invokerClassName, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable()) {
            TraceCollector.onFinally(false);
        }

    }

    @Override
    public void onError(Object invoker, Object[] param, Throwable exception, String invokerClassName,
                        String methodName) {

    }

}
