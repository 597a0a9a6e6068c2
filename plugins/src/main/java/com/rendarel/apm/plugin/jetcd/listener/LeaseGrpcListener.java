/*
 * Instruments leaseGrant, leaseRevoke and leaseTimeToLive, each matched by name and its single
 * request type and sent to LeaseRequestInterceptor. The same three entries apply to both
 * LeaseFutureStub and LeaseStub. The listener reports hasAttribute true and tags the collector as
 * "Jetcd".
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
 * @description Lease相关方法的listener
 */
public class LeaseGrpcListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        className.add("io/etcd/jetcd/api/LeaseGrpc$LeaseFutureStub");
        // Both stub classes are listed, so a method with a matching name and parameter list is
        // hooked on either class.
        className.add("io/etcd/jetcd/api/LeaseGrpc$LeaseStub");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();

        // A one-parameter list with just the request type; a method with extra parameters, such as
        // a StreamObserver, would not match.
        paramType.add("io.etcd.jetcd.api.LeaseGrantRequest");

        TransformerMethod transformerMethod = new TransformerMethod("leaseGrant", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.LeaseRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();

        paramType2.add("io.etcd.jetcd.api.LeaseRevokeRequest");

        // leaseRevoke is matched by LeaseRevokeRequest and shares LeaseRequestInterceptor with the
        // other lease entries.
        transformerMethod = new TransformerMethod("leaseRevoke", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.LeaseRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType3 = new ArrayList<>();

        paramType3.add("io.etcd.jetcd.api.LeaseTimeToLiveRequest");

        transformerMethod = new TransformerMethod("leaseTimeToLive", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.LeaseRequestInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
