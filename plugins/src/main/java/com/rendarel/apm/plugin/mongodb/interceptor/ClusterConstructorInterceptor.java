/*
 * Registers the constructed cluster object with ClusterObjectHolder after the intercepted
 * constructor finishes; onStart and onError do nothing. No enable check gates this registration. A
 * failure is logged at SEVERE and swallowed, so an Exception here does not reach the constructor's
 * caller.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.mongodb.ClusterObjectHolder;

public class ClusterConstructorInterceptor implements Interceptor {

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
            ClusterObjectHolder.getOrRegister(obj);
        } catch (Exception clusterConstructionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", clusterConstructionException);
        }
    }

}
