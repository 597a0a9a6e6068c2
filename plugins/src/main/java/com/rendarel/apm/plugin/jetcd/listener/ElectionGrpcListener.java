/*
 * Instruments the asynchronous election stub by method name and exact parameters, each request
 * type paired with an io.grpc StreamObserver. campaign, proclaim, leader and resign all share
 * ElectionRequestInterceptor, while observe goes to NonUnaryOnTraceInterceptor. The listener
 * reports hasAttribute true and names no fields, and it tags the collector as "Jetcd".
 */
package com.rendarel.apm.plugin.jetcd.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @description election的grpc层listener
 */
public class ElectionGrpcListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        // Only the async ElectionStub nested class is listed, written with "$" as its internal
        // name.
        className.add("io/etcd/jetcd/api/ElectionGrpc$ElectionStub");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();

        // Each call is matched by its specific request type followed by the response
        // StreamObserver; a different first parameter type would not match.
        List<String> paramType = new ArrayList<>();

        paramType.add("io.etcd.jetcd.api.CampaignRequest");
        paramType.add("io.grpc.stub.StreamObserver");

        TransformerMethod transformerMethod = new TransformerMethod("campaign", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();

        paramType2.add("io.etcd.jetcd.api.ProclaimRequest");
        paramType2.add("io.grpc.stub.StreamObserver");

        transformerMethod = new TransformerMethod("proclaim", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType3 = new ArrayList<>();

        paramType3.add("io.etcd.jetcd.api.LeaderRequest");
        paramType3.add("io.grpc.stub.StreamObserver");

        transformerMethod = new TransformerMethod("leader", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionRequestInterceptor");

        transformerMethods.add(transformerMethod);

        // observe takes the same LeaderRequest and StreamObserver as leader, so paramType3 is
        // reused. The method name is what sends it to NonUnaryOnTraceInterceptor instead of
        // ElectionRequestInterceptor.
        transformerMethod = new TransformerMethod("observe", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.NonUnaryOnTraceInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType4 = new ArrayList<>();

        paramType4.add("io.etcd.jetcd.api.ResignRequest");
        paramType4.add("io.grpc.stub.StreamObserver");

        transformerMethod = new TransformerMethod("resign", paramType4,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionRequestInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true and, unlike ClientBuilderListener, does not override getFields.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
