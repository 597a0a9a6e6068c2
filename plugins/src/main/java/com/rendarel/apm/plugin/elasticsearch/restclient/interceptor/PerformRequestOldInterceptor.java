/*
 * Handles the older request call on three branches chosen by the collector's version checks. When
 * isRestClientHighThanOrEqualTo64 is true, nothing is traced here. When only
 * isRestClientHighThanOrEqualTo63 is true, the call is traced synchronously, like the older branch
 * of PerformRequestInterceptor. Otherwise only a span with an "Old" suffix is opened, which
 * PerformRequestAsyncInterceptor reuses and the listener interceptors rename and finish.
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

import org.elasticsearch.client.RestClient;

public class PerformRequestOldInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                if(EsRestClientCollector.isRestClientHighThanOrEqualTo64()){
                    // Returning early leaves the thread-local untouched, and onFinally repeats the
                    // same version test, so it does nothing on this branch either.
                    return new Object[0];
                }else if(EsRestClientCollector.isRestClientHighThanOrEqualTo63()){
                    RestClient restClient = (RestClient)object;
                    Integer id = ClientObjectHolder.getOrRegister(restClient);
                    String key = String.valueOf(id);
                    // On this branch the method and endpoint arrive as the first two string
                    // arguments.
                    String method = (String)args[0];
                    String endpoint = (String)args[1];

                    EsClientStats curStat = EsRestClientCollector.onStart(key, EsUtils.convertEndpoint(endpoint), method);

                    SpanEvent curSpanEvent = TraceCollector.onStart(className, methodName, "EsRestClient");

                    // The span and stats go into the map under the same keys the listener
                    // interceptors read.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("spanEvent", curSpanEvent);
                    map.put("stats", curStat);
                    EsContext.TRACE_MAP_LOCAL.set(map);
                }else{
                    // No stats or map are created: the span is left open on the thread for the
                    // async path to pick up, and onFinally skips this branch.
                    TraceCollector.onStart(className, methodName+"Old", "EsRestClient");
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
            // The condition matches only the middle branch of onStart, the only branch that stored
            // stats and a map that need closing.
            if (EsRestClientCollector.INSTANCE.isEnable() && !EsRestClientCollector.isRestClientHighThanOrEqualTo64() && EsRestClientCollector.isRestClientHighThanOrEqualTo63()) {
                EsRestClientCollector.onResponseClose();
                TraceCollector.onFinally();
                EsContext.TRACE_MAP_LOCAL.set(null);
            }

        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }
    }
}
