/*
 * Records the index and type names of a request in EsUtils thread-locals when the intercepted call
 * returns, for later code on the same thread to read. Both arrays come from the first two
 * arguments.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

public class OldRequestConvertersArrInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                // Clearing first drops values left by an earlier request, including ID_LOCAL,
                // which this call does not set.
                EsUtils.clearUrlInfoLocals();
                String[] indices = (String[])args[0];
                String[] types = (String[])args[1];
                // Several names are joined into one comma-separated string, so indices a and b are
                // stored as a,b.
                EsUtils.INDEX_LOCAL.set(StringUtils.join(",", indices));
                EsUtils.TYPE_LOCAL.set(StringUtils.join(",", types));
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
