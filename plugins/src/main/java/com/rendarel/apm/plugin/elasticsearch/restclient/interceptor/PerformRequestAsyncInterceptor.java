/*
 * Starts tracing for an asynchronous Elasticsearch request. onStart registers the client, opens
 * collector stats and a span, and leaves the resulting map in EsContext.TRACE_MAP_LOCAL, where
 * AsyncResponseListenerConInterceptor picks it up for the listener. The listener success and
 * failure interceptors later finish the span. onFinally only calls TraceCollector.onFinally(false)
 * on the calling thread.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.ClientObjectHolder;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsContext;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

public class PerformRequestAsyncInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                RestClient restClient = (RestClient)object;
                // The numeric id from ClientObjectHolder, turned into a string, keys the stats for
                // each client instance.
                Integer id = ClientObjectHolder.getOrRegister(restClient);
                String key = String.valueOf(id);

                String method;
                String endpoint;
                // Two call shapes are handled: a Request object, or method and endpoint as the
                // first two string arguments. Only the Request form also saves the URL info
                // locals.
                if (args[0] instanceof Request) {
                    Request request = (Request)args[0];
                    endpoint = request.getEndpoint();
                    method = request.getMethod();
                    EsUtils.saveUrlInfoLocalsFromObj(request);
                } else {
                    method = (String)args[0];
                    endpoint = (String)args[1];
                }

                // The endpoint goes through convertEndpoint for the stats, while the raw endpoint
                // is stored in the map under "url".
                Map<String, Object> map = EsRestClientCollector.onStartAsync(key, EsUtils.convertEndpoint(endpoint), method);

                SpanEvent spanEvent;

                SpanEvent curSpanEvent = TraceCollector.getSpanEvent();

                // reuse the span already opened by the old performRequest path
                if (curSpanEvent != null && curSpanEvent.getMethod().equals("performRequestOld")) {
                    spanEvent = curSpanEvent;
                } else {
                    spanEvent = TraceCollector.onStart(className, methodName, "EsRestClient");
                }

                map.put("spanEvent", spanEvent);
                map.put("url", endpoint);
                EsContext.TRACE_MAP_LOCAL.set(map);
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
                // The span stays open here; the listener interceptors end it through
                // TraceCollector.onFinallySpanEvent when the response or failure arrives.
                TraceCollector.onFinally(false);
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
