/*
 * Records the index, type and document id of a request in EsUtils thread-locals after the
 * intercepted call returns, reading them from the array passed as the first argument.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

public class OldRequestConvertersInterceptor implements Interceptor {

    @Override public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (EsRestClientCollector.INSTANCE.isEnable()) {
                EsUtils.clearUrlInfoLocals();
                // Fills the locals only while INDEX_LOCAL holds nothing after clearUrlInfoLocals;
                // a value already there is left as it is.
                if (EsUtils.INDEX_LOCAL.get() == null) {
                    // parts holds index, type and id in that order
                    String[] parts = (String[])args[0];
                    // The array needs at least three entries; a shorter one throws before any
                    // local is set, the catch below logs it, and the locals stay as cleared.
                    String index = parts[0];
                    String type = parts[1];
                    String docId = parts[2];
                    EsUtils.INDEX_LOCAL.set(index);
                    EsUtils.TYPE_LOCAL.set(type);
                    EsUtils.ID_LOCAL.set(docId);
                }
            }
        } catch (Exception exception) {
            LogFactory.getLogger().log(Level.SEVERE, "", exception);
        }

    }
}
