/*
 * Hooks the watch method of WatchImpl under both package paths and sends it to
 * NonUnaryOnTraceInterceptor, tagging the collector as "Jetcd".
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
 * @description 监控WatchImpl的方法
 */
public class WatchImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        className.add("io/etcd/jetcd/WatchImpl");
        // Both package paths are listed so either class name is matched.
        className.add("io/etcd/jetcd/impl/WatchImpl");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();

        // Only the watch overload taking a key, a WatchOption and a Watch$Listener, in that order,
        // is matched; overloads with other parameter lists are not hooked.
        paramType.add("io.etcd.jetcd.ByteSequence");
        paramType.add("io.etcd.jetcd.options.WatchOption");
        paramType.add("io.etcd.jetcd.Watch$Listener");

        TransformerMethod transformerMethod = new TransformerMethod("watch", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.NonUnaryOnTraceInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
