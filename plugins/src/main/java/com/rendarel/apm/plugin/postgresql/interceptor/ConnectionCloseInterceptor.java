/*
 * Just before a PgConnection closes, reports the id that ConnectionInterceptor stored on it to
 * PgsqlCollector as a destroyed connection. Only onStart does work; onError and onFinally are
 * empty.
 */
package com.rendarel.apm.plugin.postgresql.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.postgresql.collector.PgsqlCollector;

import org.postgresql.jdbc.PgConnection;

public class ConnectionCloseInterceptor implements Interceptor {

    @Override
    public java.lang.Object[] onStart(java.lang.Object object, java.lang.Object[] args, java.lang.String className, java.lang.String methodName) {
        try {
            if (object instanceof TransformAccess) {
                PgConnection connection = (PgConnection) object;
                // Skipping connections that are already closed keeps a repeated close() from
                // reporting the same id as destroyed twice.
                if(!connection.isClosed()){
                    Integer id = (Integer) ((TransformAccess) object).getLopsAttribute();
                    // A null id means no id was stored on this connection, so nothing is reported.
                    if (id != null) {
                        PgsqlCollector.onConnectionDestroyed(id);
                    }
                }
            }
        } catch (Exception pgConnCloseException) {
            LogFactory.getLogger().log(Level.SEVERE, "", pgConnCloseException);
        }
        return new Object[0];
    }

    @Override
    public void onError(java.lang.Object object, java.lang.Object[] args, java.lang.Throwable ex, java.lang.String className, java.lang.String methodName) {

    }

    @Override
    public void onFinally(java.lang.Object object, java.lang.Object[] args, java.lang.Object result, java.lang.String className, java.lang.String methodName) {

    }


}
