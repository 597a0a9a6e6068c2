/*
 * Hooks the three StreamObserver callbacks of the anonymous class ElectionImpl$1, under both the
 * io/etcd/jetcd and io/etcd/jetcd/impl package paths. onNext, onError and onCompleted all go to
 * ElectionObserverOnStreamInterceptor, so one interceptor sees every event on the stream. The
 * listener captured by that class is exposed as the "val$listener" field.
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
 * @description Election的observer的listener
 */
public class ElectionObserverListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        className.add("io/etcd/jetcd/ElectionImpl$1");
        // Both package paths are listed so the hook applies whichever of the two class names is
        // loaded.
        className.add("io/etcd/jetcd/impl/ElectionImpl$1");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();
        // onNext is matched by its erased parameter type java.lang.Object, not by a concrete
        // response type.
        paramType.add("java.lang.Object");

        TransformerMethod transformerMethod = new TransformerMethod("onNext", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionObserverOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();
        paramType2.add("java.lang.Throwable");

        transformerMethod = new TransformerMethod("onError", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionObserverOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        // onCompleted is matched with an empty parameter list.
        transformerMethod = new TransformerMethod("onCompleted", Collections.emptyList(),
                "com.rendarel.apm.plugin.jetcd.interceptor.ElectionObserverOnStreamInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public List<String> getFields() {
        // The field name is taken as it appears in the anonymous class, where it holds the
        // listener captured from the enclosing method.
        return Arrays.asList("val$listener");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
