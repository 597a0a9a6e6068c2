/*
 * Declares the instrumentation of io/grpc/internal/DelayedClientCall. start goes to
 * DelayedClientCallInterceptor, which captures the current trace context on the instance.
 * setRealCall goes to DelayedSetRealCallInterceptor, which copies that context onto the real call
 * so that ClientCallImplInterceptor finds it there.
 */
package com.rendarel.apm.plugin.grpc.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelayedClientCallListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/grpc/internal/DelayedClientCall");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("io.grpc.ClientCall$Listener");
        params.add("io.grpc.Metadata");
        TransformerMethod start =
                new TransformerMethod(
                        "start",
                        params,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.DelayedClientCallInterceptor");
        list.add(start);

        // setRealCall(ClientCall<ReqT,RespT> call)
        List<String> params2 = new ArrayList<String>();
        params2.add("io.grpc.ClientCall");
        TransformerMethod setRealCall =
                new TransformerMethod(
                        "setRealCall",
                        params2,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.DelayedSetRealCallInterceptor");
        list.add(setRealCall);

        return list;
    }

    /**
     * Needed so the instance carries the attribute that both interceptors read and write.
     */
    @Override
    public boolean hasAttribute() {
        return true;
    }
}
