/*
 * Runs before a gaussdb driver connection is closed and tells GaussDbCollector to drop the metrics
 * kept under the id stored on that connection by the connection interceptor. Only onStart does
 * work, and onError and onFinally are empty. Exceptions are logged at INFO and not rethrown.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc;

import com.huawei.gaussdb.jdbc.jdbc.PgConnection;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

public class GaussConnectionCloseInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] objects, String className, String methodName) {
        try {
            if (object instanceof TransformAccess) {
                PgConnection connection = (PgConnection) object;
                //clean the connection metrics
                if (!connection.isClosed()) {
                    Integer id = (Integer) ((TransformAccess) object).getLopsAttribute();
                    // Connections that never received an id are skipped.
                    if (id != null) {
                        GaussDbCollector.onConnectionDestroyed(id);
                    }
                }
            }
        } catch (Exception pgConnCloseException) {
            LogFactory.getLogger().log(Level.INFO, "", pgConnCloseException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] objects, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] objects, Object result, String className, String methodName) {

    }
}
