/*
 * Describes jetcd watcher instrumentation as plain data. It names two slash-separated class names,
 * then four methods by name and parameter types, each paired with an interceptor class name. It
 * also lists five field names and registers a tag string.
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
 * jetcd WatchImpl.WatcherImpl类的监听器
 * 
 */
public class WatcherImplListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Both spellings are listed, so the nested WatcherImpl is matched whether it sits in
        // io/etcd/jetcd or io/etcd/jetcd/impl.
        set.add("io/etcd/jetcd/WatchImpl$WatcherImpl");
        set.add("io/etcd/jetcd/impl/WatchImpl$WatcherImpl");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // onNext
        List<String> params = new ArrayList<String>();
        // Parameter types use dotted names, unlike the slash form of the class names above.
        params.add("io.etcd.jetcd.api.WatchResponse");
        TransformerMethod onNext =
            new TransformerMethod(
                "onNext",
                params,
                "com.rendarel.apm.plugin.jetcd.interceptor.WatcherImplOnStreamInterceptor");
        // onNext, onError and onCompleted all share one interceptor class, while handleError has
        // its own.
        list.add(onNext);

        // handleError
        List<String> params2 = new ArrayList<String>();
        params2.add("io.etcd.jetcd.common.exception.EtcdException");
        // boolean.class.getName() gives the primitive name "boolean", matching a primitive
        // parameter.
        params2.add(boolean.class.getName());
        TransformerMethod handleError =
            new TransformerMethod(
                "handleError",
                params2,
                "com.rendarel.apm.plugin.jetcd.interceptor.WatcherImplHandleErrorInterceptor");
        list.add(handleError);

        // onError
        List<String> params3 = new ArrayList<String>();
        params3.add("java.lang.Throwable");
        TransformerMethod onError =
            new TransformerMethod(
                "onError",
                params3,
                "com.rendarel.apm.plugin.jetcd.interceptor.WatcherImplOnStreamInterceptor");
        list.add(onError);

        // onCompleted
        TransformerMethod onCompleted =
            new TransformerMethod(
                "onCompleted",
                Collections.<String> emptyList(),
                "com.rendarel.apm.plugin.jetcd.interceptor.WatcherImplOnStreamInterceptor");
        list.add(onCompleted);
        return list;
    }

    public List<String> getFields() {
        // Arrays.asList returns a fixed-size list, so adding or removing names fails at runtime.
        return Arrays.asList("key", "option", "listener", "id", "revision");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }

}
