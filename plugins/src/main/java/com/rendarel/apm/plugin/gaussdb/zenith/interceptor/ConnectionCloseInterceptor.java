/*
 * Reports a connection's removal to the GaussDB collector after the driver's close call. onError
 * stores a failure flag in a per-thread slot and passes the throwable to the collector. onFinally
 * reads that flag, so it relies on onError running first on the same thread. Destruction is
 * reported only when close raised nothing, the connection then reports itself closed, and it
 * carries the id stored at connect time.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor;

import com.huawei.gauss.jdbc.inner.GaussConnectionImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

public class ConnectionCloseInterceptor implements Interceptor {

    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            hasErrorLocal.set(Boolean.TRUE);
            GaussDbCollector.onThrowable(e);
        } catch (Exception connectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            GaussConnectionImpl connection = (GaussConnectionImpl) object;
            // Boolean.TRUE.equals treats an unset slot (null) as no error.
            boolean hasError = Boolean.TRUE.equals(hasErrorLocal.get());
            if (!hasError) {
                // only when the connection reports closed after close()
                if (connection.isClosed()) {
                    Integer id = (Integer) ((TransformAccess) object).getLopsAttribute();
                    if (id != null) {
                        GaussDbCollector.onConnectionDestroyed(id);
                    }
                }
            }
            // The flag is cleared on both paths so that a later close on the same thread does not
            // see a stale error.
            hasErrorLocal.remove();
        } catch (Exception connectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
        }
    }
}
