/*
 * Maps ClientConnectionManager's internal lambdas and its newStub method to tracing interceptors,
 * choosing among them by exact parameter signature, and captures its "builder" field. A lambda
 * taking only a Callable goes to Client05xOldExecutionInterceptor. Callable plus AsyncExecution
 * goes to ClientOuterExecutionInterceptor. The three-argument future/AsyncExecution form goes to
 * ClientInnerExecutionInterceptor, and newStub(Function) goes to InitNewStubInterceptor.
 */
package com.rendarel.apm.plugin.jetcd.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @description ClientConnectionManager的listener
 */
public class ClientConnectionManagerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        className.add("io/etcd/jetcd/ClientConnectionManager");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // 不同jetcd版本编译出的lambda方法名不同，因此同时拦截多个名字
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        // Single-Callable signature, routed to Client05xOldExecutionInterceptor.
        List<String> paramType = new ArrayList<>();
        paramType.add("java.util.concurrent.Callable");

        TransformerMethod transformerMethod = new TransformerMethod("lambda$execute$4", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.Client05xOldExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        // The same paramType2 list backs both ClientOuterExecutionInterceptor entries, so changing
        // it after they are built changes both.
        List<String> paramType2 = new ArrayList<>();

        paramType2.add("java.util.concurrent.Callable");
        paramType2.add("net.jodah.failsafe.AsyncExecution");

        transformerMethod = new TransformerMethod("lambda$execute$4", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.ClientOuterExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        // lambda$execute$3 is registered again further down with paramType3, so a method name
        // alone does not pick the interceptor; the parameter list has to match as well.
        transformerMethod = new TransformerMethod("lambda$execute$3", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.ClientOuterExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        // A three-parameter signature (CompletableFuture, ListenableFuture, AsyncExecution),
        // shared by the three inner-execution entries that follow.
        List<String> paramType3 = new ArrayList<>();

        paramType3.add("java.util.concurrent.CompletableFuture");
        paramType3.add("com.google.common.util.concurrent.ListenableFuture");
        paramType3.add("net.jodah.failsafe.AsyncExecution");

        transformerMethod = new TransformerMethod("lambda$null$3", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.ClientInnerExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        transformerMethod = new TransformerMethod("lambda$execute$3", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.ClientInnerExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        transformerMethod = new TransformerMethod("lambda$execute$2", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.ClientInnerExecutionInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType4 = new ArrayList<>();

        // newStub is matched by its single java.util.function.Function parameter and handled by
        // InitNewStubInterceptor.
        paramType4.add("java.util.function.Function");
        transformerMethod = new TransformerMethod("newStub", paramType4,
                "com.rendarel.apm.plugin.jetcd.interceptor.InitNewStubInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public List<String> getFields() {
        // Only the "builder" field is captured from ClientConnectionManager.
        return Arrays.asList("builder");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
