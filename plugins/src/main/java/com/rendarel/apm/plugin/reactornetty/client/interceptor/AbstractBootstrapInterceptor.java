/*
 * When HttpClient collection is enabled, intercepts AbstractBootstrap.attr and, if the value being
 * set is an instrumented HttpClientConfiguration, stores a map of the current trace context on it.
 * HttpClientHandlerInterceptor later reads that map from the configuration object, clears it and
 * moves it to the handler.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * AbstractBootstrap attr(AttributeKey key, Object value)
 * 值为HttpClientConfiguration时，把追踪上下文存到该对象上
 */
public class AbstractBootstrapInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        if ((HttpClientCollector.INSTANCE.isEnable())) {
            // param[1] is the attribute value; the match is on the exact runtime class name, so a
            // value of a differently named class such as HttpClientConfig is skipped.
            if (param[1] != null && param[1] instanceof TransformAccess
                    && param[1] instanceof AttributeAccess && "reactor.netty.http.client.HttpClientConfiguration"
                    .equals(param[1].getClass().getName())) {
                //传递信息和属性
                Map<Object, Object> map = new HashMap<Object, Object>();
                // These keys are shared with the other interceptors, which read spanevent back by
                // this exact string.
                map.put("spanevent", TraceCollector.getSpanEvent());
                map.put("gtraceId", TraceCollector.getVirtualTraceId());
                map.put("userFlag", TraceCollector.getUserFlag());


                map.put("txName", TransactionCollector.getTxName());
                ((TransformAccess) param[1]).setLopsAttribute(map);
            }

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
