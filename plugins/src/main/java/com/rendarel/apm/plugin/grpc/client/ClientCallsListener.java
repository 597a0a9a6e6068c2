/*
 * Declares the instrumentation of the gRPC stub entry class io/grpc/stub/ClientCalls. Both
 * startCall overloads go to ClientCallInterceptor, which opens a trace span around the call.
 * ClientCallImplInterceptor only adopts a span event whose class name is this class, so this
 * listener is what links a stub call to its outgoing request headers. addTag registers GRPC_CLIENT
 * with CollectorManager.
 */
package com.rendarel.apm.plugin.grpc.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.grpc.CollectorNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientCallsListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // GRPC入口
        set.add("io/grpc/stub/ClientCalls");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // startCall(ClientCall<ReqT,RespT> call, StartableListener<RespT>
        // responseListener)
        List<String> params = new ArrayList<String>();
        params.add("io.grpc.ClientCall");
        params.add("io.grpc.stub.ClientCalls$StartableListener");
        TransformerMethod startCall =
                new TransformerMethod("startCall", params,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.ClientCallInterceptor");

        // startCall(ClientCall<ReqT,RespT> call,
        // ClientCall.Listener<RespT> responseListener, boolean streaming)
        List<String> params2 = new ArrayList<String>();
        params2.add("io.grpc.ClientCall");
        params2.add("io.grpc.ClientCall$Listener");
        // boolean.class.getName() yields "boolean", the primitive name used for the streaming flag
        // parameter.
        params2.add(boolean.class.getName());
        TransformerMethod startCall2 =
                new TransformerMethod("startCall", params2,
                        "com.rendarel.apm.plugin.grpc.client.interceptor.ClientCallInterceptor");

        list.add(startCall);
        list.add(startCall2);
        return list;
    }

    @Override
    public void addTag() {
        // The tag uses the same GRPC_CLIENT name as the collector and the trace spans.
        CollectorManager.addTag(CollectorNames.GRPC_CLIENT);
    }
}
