/*
 * Opens a GRPC_CLIENT trace span when ClientCalls.startCall is entered and closes it when the
 * method exits. The span is therefore current while the call is started inside startCall, so
 * ClientCallImplInterceptor can attach it to that call.
 */
package com.rendarel.apm.plugin.grpc.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.CollectorNames;
import com.rendarel.apm.plugin.grpc.client.collector.ClientCollector;

public class ClientCallInterceptor implements Interceptor {

    public Object[] onStart(Object instance, Object[] args, String className, String methodName) {

        if (ClientCollector.INSTANCE.isEnable()) {
                TraceCollector.onStart(className, methodName, CollectorNames.GRPC_CLIENT);
        }

        return null;
    }

    public void onError(Object instance, Object[] args, Throwable t, String className, String methodName) {

    }

    public void onFinally(Object instance, Object[] args, Object rv, String className, String methodName) {
        if (ClientCollector.INSTANCE.isEnable()) {
            TraceCollector.onFinally(false);
        }
    }
}
