/*
 * Counts retries of a synchronous request by watching each entry into the intercepted method while
 * isRestClientHighThanOrEqualTo70 holds. It reads the isFirst flag that
 * PerformRequestInterceptor.onStart put in EsContext.TRACE_MAP_LOCAL and records a track failure
 * for every entry after the first.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsContext;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

import java.util.Map;

public class RecursiveSyncRequestInterceptor implements Interceptor {

    private static final String LISTENER_CLASS_NAME = "org.elasticsearch.client.RestClient$FailureTrackingResponseListener";

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable() && EsRestClientCollector.isRestClientHighThanOrEqualTo70()) {

                Map<String, Object> map = EsContext.TRACE_MAP_LOCAL.get();
                // isFirst is absent when the map came from a path that does not set it, and then
                // nothing is counted.
                Boolean isFirst = (Boolean)map.get("isFirst");
                // every call after the first one is a retry
                if (isFirst != null) {
                    // Example: for a request that succeeds on its third attempt, the first entry
                    // flips the flag to FALSE and the next two each call onTrackFailure, giving
                    // two recorded failures.
                    if (isFirst.equals(Boolean.TRUE)) {
                        map.put("isFirst", Boolean.FALSE);
                    } else {
                        EsRestClientCollector.onTrackFailure();
                    }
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

    }

}
