/*
 * Hooks the three StreamObserver callbacks of ElectionImpl's nested StreamObserverDelegate,
 * sending onNext, onError and onCompleted all to ElectionOnResponseInterceptor. The listener
 * reports hasAttribute true, names no fields, and tags the collector as "Jetcd".
 */
package com.rendarel.apm.plugin.jetcd.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @description election的StreamObserverDelegate的listener
 */
public class ElectionStreamDelegateListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        // Only the io/etcd/jetcd package path is listed here, unlike ElectionObserverListener,
        // which also lists the impl path.
        className.add("io/etcd/jetcd/ElectionImpl$StreamObserverDelegate");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();
        // onNext is matched by the erased parameter type java.lang.Object.
        paramType.add("java.lang.Object");

        TransformerMethod transformerMethod = new TransformerMethod("onNext", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionOnResponseInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();
        paramType2.add("java.lang.Throwable");

        transformerMethod = new TransformerMethod("onError", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionOnResponseInterceptor");

        transformerMethods.add(transformerMethod);

        // onCompleted takes no parameters, so it is matched with an empty list.
        transformerMethod = new TransformerMethod("onCompleted", Collections.emptyList(),
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionOnResponseInterceptor");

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
