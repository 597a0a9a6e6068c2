/*
 * Hands the per-request trace map from the calling thread over to the intercepted object once the
 * intercepted call returns. PerformRequestAsyncInterceptor.onStart leaves that map in
 * EsContext.TRACE_MAP_LOCAL. onFinally attaches it through TransformAccess and clears the
 * thread-local, and the listener interceptors later read "spanEvent", "stats" and "startTime" back
 * from the object.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsContext;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

import java.util.Map;

public class AsyncResponseListenerConInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                Map<String, Object> stringObjectMap = EsContext.TRACE_MAP_LOCAL.get();
                // Null when no async start stored a map on this thread, for example when the
                // collector was disabled at that point; the object then gets no attribute map.
                if (stringObjectMap != null) {
                    ((TransformAccess)object).setLopsAttribute(stringObjectMap);
                    // Cleared so the next request on this thread cannot attach this map.
                    EsContext.TRACE_MAP_LOCAL.set(null);
                }

                EsUtils.saveUrlInfoLocalsToObj(object);
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
