/*
 * Traces a synchronous Elasticsearch request around the intercepted call. onStart opens collector
 * stats and a span and stores a map in EsContext.TRACE_MAP_LOCAL, onError records the failure, and
 * onFinally closes the stats, ends the span and clears the map. What the map carries depends on
 * isRestClientHighThanOrEqualTo70. When it is true, the map holds an isFirst flag that
 * RecursiveSyncRequestInterceptor uses to count retries; otherwise it holds the span and stats for
 * the listener interceptors.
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
import com.rendarel.apm.plugin.elasticsearch.restclient.stats.EsClientStats;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

public class PerformRequestInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {

                RestClient restClient = (RestClient)object;
                Integer id = ClientObjectHolder.getOrRegister(restClient);
                String key = String.valueOf(id);
                // Only the Request-object signature is handled; a different first argument fails
                // the cast and leaves this request untraced.
                Request request = (Request)args[0];

                String method = request.getMethod();
                String endpoint = request.getEndpoint();

                EsClientStats curStat = EsRestClientCollector.onStart(key, EsUtils.convertEndpoint(endpoint), method);

                SpanEvent curSpanEvent = TraceCollector.onStart(className, methodName, "EsRestClient");

                Map<String, Object> map = new HashMap<String, Object>();
                // The flag starts at TRUE so that the first attempt is not counted as a retry.
                if (EsRestClientCollector.isRestClientHighThanOrEqualTo70()) {
                    map.put("isFirst", Boolean.TRUE);
                } else {
                    map.put("spanEvent", curSpanEvent);
                    map.put("stats", curStat);
                }
                map.put("url", endpoint);
                EsContext.TRACE_MAP_LOCAL.set(map);
            }

        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(throwable);
                // Because the map holds no stats on this branch, the definitive failure, the track
                // failure and the exception are recorded here directly.
                if (EsRestClientCollector.isRestClientHighThanOrEqualTo70()) {
                    EsRestClientCollector.onDefinitiveFailure();
                    EsRestClientCollector.onTrackFailure();
                    EsRestClientCollector.onException(throwable);
                }
            }

        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                // Runs on success and failure alike; clearing the map last keeps a later request
                // on this thread from reading this request's state.
                EsRestClientCollector.onResponseClose();
                TraceCollector.onFinally();
                EsContext.TRACE_MAP_LOCAL.set(null);
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
