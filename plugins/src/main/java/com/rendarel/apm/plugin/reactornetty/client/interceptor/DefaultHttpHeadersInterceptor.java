/*
 * Runs before DefaultHttpHeaders.set(HttpHeaders) replaces one header set with another, and copies
 * the tracing headers from the receiver into the incoming headers so they survive the replacement.
 * Each header group is copied only when its leading header is present in the old set.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.Headers;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * DefaultHttpHeaders set(HttpHeaders headers);
 * 把原请求头中的追踪信息复制到新的请求头
 */
public class DefaultHttpHeadersInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] param, String invokerClassName, String methodName) {
        // invoker is the DefaultHttpHeaders being overwritten and param[0] the headers about to be
        // copied in; unlike the other interceptors, this one does not check whether HttpClient
        // collection is enabled.
        HttpHeaders oldHeaders = (HttpHeaders) invoker;
        HttpHeaders headers = (HttpHeaders) param[0];
        String traceid = oldHeaders.get(Headers.TRACE_ID.getValue());
        // The trace id gates the span and source event ids as well: if the old set has a span id
        // but no trace id, neither is copied.
        if (traceid != null) {
            headers.set(Headers.TRACE_ID.getValue(), traceid);
            headers.set(Headers.SPAN_ID.getValue(), oldHeaders.get(Headers.SPAN_ID.getValue()));
            headers.set(Headers.SOURCE_EVENT_ID.getValue(), oldHeaders.get(Headers.SOURCE_EVENT_ID.getValue()));
        }
        String gtraceid = oldHeaders.get(Headers.GTRACE_ID.getValue());
        if (gtraceid != null) {
            headers.set(Headers.GTRACE_ID.getValue(), gtraceid);
        }
        String userflag = oldHeaders.get(Headers.USER_FLAG.getValue());
        if (userflag != null) {
            headers.set(Headers.USER_FLAG.getValue(), userflag);
        }
        String txNane = oldHeaders.get(Headers.TXNANE_ID.getValue());
        if (txNane != null) {
            headers.set(Headers.TXNANE_ID.getValue(), txNane);
        }
        String envId = oldHeaders.get(Headers.ENV_ID.getValue());
        // Likewise, the environment id gates the domain id and domain type.
        if (envId != null) {
            headers.set(Headers.ENV_ID.getValue(), envId);
            headers.set(Headers.DOMAIN_ID.getValue(), oldHeaders.get(Headers.DOMAIN_ID.getValue()));
            headers.set(Headers.DOMAIN_TYPE.getValue(), oldHeaders.get(Headers.DOMAIN_TYPE.getValue()));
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
