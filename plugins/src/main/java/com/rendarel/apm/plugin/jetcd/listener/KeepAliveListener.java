/*
 * Hooks LeaseImpl's nested KeepAlive class under both package paths.
 * onNext(LeaseKeepAliveResponse), onError and onCompleted all go to KeepAliveOnStreamInterceptor,
 * and the class's "observers", "leaseId", "deadLine" and "nextKeepAlive" fields are captured.
 */
package com.rendarel.apm.plugin.jetcd.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @description KeepALive对象的listener
 */
public class KeepAliveListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        className.add("io/etcd/jetcd/LeaseImpl$KeepAlive");
        // Both package paths are listed so the hook applies to whichever class name is present.
        className.add("io/etcd/jetcd/impl/LeaseImpl$KeepAlive");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();
        // Unlike the election observers, onNext is matched by the concrete LeaseKeepAliveResponse
        // type, not java.lang.Object.
        paramType.add("io.etcd.jetcd.api.LeaseKeepAliveResponse");

        TransformerMethod transformerMethod = new TransformerMethod("onNext", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.KeepAliveOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();
        paramType2.add("java.lang.Throwable");

        transformerMethod = new TransformerMethod("onError", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.KeepAliveOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        // onCompleted is matched with an empty parameter list.
        transformerMethod = new TransformerMethod("onCompleted", Collections.emptyList(),
                "com.rendarel.apm.plugin.jetcd.interceptor.KeepAliveOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public List<String> getFields() {
        // The names must match the KeepAlive class's field names exactly, including the capital L
        // in "deadLine".
        return Arrays.asList("observers", "leaseId", "deadLine", "nextKeepAlive");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
