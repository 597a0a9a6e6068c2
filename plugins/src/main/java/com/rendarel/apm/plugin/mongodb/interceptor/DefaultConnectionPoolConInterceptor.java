/*
 * After a connection pool constructor finishes, reads the ServerId from slot 0 of the pool's
 * fields and registers the pool under it in ConnectionPoolHolder. No enable check applies. Any
 * failure, such as obj lacking AttributeAccess, is logged at SEVERE and swallowed.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.mongodb.ConnectionPoolHolder;
import com.mongodb.connection.ServerId;

public class DefaultConnectionPoolConInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable ex, String className, String methodName) {

    }

    @Override
    public void onFinally(Object obj, Object[] args, Object ret, String className, String methodName) {
        try {
            ServerId serverId = (ServerId) ((AttributeAccess) obj).getLopsFileds()[0];
            ConnectionPoolHolder.addPoolObject(serverId, obj);
        } catch (Exception poolConstructorException) {
            LogFactory.getLogger().log(Level.SEVERE, "", poolConstructorException);
        }
    }

}
