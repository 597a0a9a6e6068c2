/*
 * Passes the attribute map of a DelayedClientCall to the real call given to setRealCall. The real
 * call then holds the same map object, and its interceptor finds the captured span event instead
 * of looking one up again.
 */
package com.rendarel.apm.plugin.grpc.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;

import io.grpc.ClientCall;

public class DelayedSetRealCallInterceptor implements Interceptor {

    public Object[] onStart(Object instance, Object[] args, String className, String methodName) {
        ClientCall clientCall = (ClientCall) args[0];
        // Both sides must be instrumented; otherwise nothing is copied.
        if (clientCall instanceof TransformAccess && instance instanceof TransformAccess) {
            Object attr = ((TransformAccess)instance).getLopsAttribute();
            ((TransformAccess)clientCall).setLopsAttribute(attr);
        }
        return null;
    }

    public void onError(Object instance, Object[] args, Throwable t, String className,
            String methodName) {

    }

    public void onFinally(Object instance, Object[] args, Object rv, String className,
            String methodName) {

    }
}
