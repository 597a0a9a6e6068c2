/*
 * Declares the instrumentation of io/grpc/internal/ClientCallImpl. Both start(Listener, Metadata)
 * and closeObserver(Listener, Status, Metadata) are routed to ClientCallImplInterceptor, which
 * tells them apart by method name. hasAttribute returning true lets that interceptor attach its
 * per-call map to the instance. The requested "method" field is what the interceptor later reads
 * back as the call's MethodDescriptor.
 */
package com.rendarel.apm.plugin.grpc.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientCallImplListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/grpc/internal/ClientCallImpl");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Parameter types are given as dotted names with $ for nested classes, matching the
        // closeObserver signature.
        List<String> params = new ArrayList<String>();
        params.add("io.grpc.ClientCall$Listener");
        params.add("io.grpc.Status");
        params.add("io.grpc.Metadata");
        TransformerMethod closeObserver =
                new TransformerMethod(
                        "closeObserver",
                        params,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.ClientCallImplInterceptor");
        list.add(closeObserver);

        List<String> params2 = new ArrayList<String>();
        params2.add("io.grpc.ClientCall$Listener");
        params2.add("io.grpc.Metadata");
        TransformerMethod start =
                new TransformerMethod(
                        "start",
                        params2,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.ClientCallImplInterceptor");
        list.add(start);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("method");
    }
}
