/*
 * Hooks the two-String constructor of the Elasticsearch Request class, which EsRequestListener
 * registers for it. After the constructor finishes, and only while the EsRestClient collector is
 * enabled, the new object is passed to EsUtils.saveUrlInfoLocalsToObj. onStart does nothing except
 * return an empty array, and onError does nothing.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

public class RequestConstructorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invokeObject, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object invokeObject, Object[] args, Throwable t, String className, String methodName) {

    }

    @Override
    public void onFinally(Object invokeObject, Object[] args, Object returnValue, String className, String methodName) {
        try {
            if (!EsRestClientCollector.INSTANCE.isEnable()) {
                return;
            }

            // Objects that do not implement TransformAccess are skipped without error.
            if (invokeObject instanceof TransformAccess) {
                EsUtils.saveUrlInfoLocalsToObj(invokeObject);
            }
        } catch (Exception requestConException) {
            LogFactory.getLogger().log(Level.SEVERE, "", requestConException);
        }
    }
}
