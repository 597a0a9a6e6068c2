/*
 * After an HttpClientHandler is built from a request configuration, moves the trace context map
 * from that configuration onto the handler and adds the request url and method to it. onStart does
 * nothing; all the work happens in onFinally.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

/**
 * HttpClientHandler
 */
public class HttpClientHandlerInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        return null;
    }



    @Override
    public void onFinally(Object invoker, Object[] param, Object result, String invokerClassName, String methodName) {
        // param[0] is the configuration passed to the constructor and invoker is the new handler;
        // both must be instrumented to carry attributes.
        if ((HttpClientCollector.INSTANCE.isEnable()) && param[0] != null && param[0] instanceof TransformAccess
                && invoker instanceof TransformAccess) {
            //获取请求配置对象上的上下文
            Object object = ((TransformAccess) param[0]).getLopsAttribute();
            // A null attribute means no context was stored on this configuration, so the handler
            // gets none.
            if (object != null) {
                //获取后立即清空
                ((TransformAccess) param[0]).setLopsAttribute(null);
                // Because the configuration was cleared just above, a second handler built from it
                // finds no map and is left without context.
                Map<Object, Object> map = (Map<Object, Object>) object;
                if (param[0] instanceof AttributeAccess) {
                    Object[] fileds = ((AttributeAccess) param[0]).getLopsFileds();
                    // Field order is uri (a java.net.URI), method, uriStr; a blank uri falls back to uriStr.
                    String uri = fileds[0] == null ? null : fileds[0].toString();
                    if (StringUtils.isBlank(uri)) {
                        uri = (String) (fileds[2]);
                    }
                    String method = ((HttpMethod) fileds[1]).name();
                    map.put("url", uri);
                    map.put("method", method);
                    ((TransformAccess) invoker).setLopsAttribute(map);
                }
            }
        }
    }

    @Override
    public void onError(Object invoker, Object[] param, Throwable exception, String invokerClassName,
                        String methodName) {

    }

}
