/*
 * Instruments the five unary calls of the KV future stub: range, put, deleteRange, txn and
 * compact. Each is matched by name and its single request type and sent to KVRequestInterceptor.
 * The listener reports hasAttribute true and tags the collector as "Jetcd".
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
 * @description KV的grpc层listener
 */
public class KVGrpcListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        // Only KVFutureStub is listed, so KV calls made through other stub classes are not
        // matched.
        className.add("io/etcd/jetcd/api/KVGrpc$KVFutureStub");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        // Each entry gets its own parameter list holding exactly one request type, which together
        // with the method name picks the method to hook.
        List<String> paramType = new ArrayList<>();

        paramType.add("io.etcd.jetcd.api.RangeRequest");

        TransformerMethod transformerMethod = new TransformerMethod("range", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.KVRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();

        paramType2.add("io.etcd.jetcd.api.PutRequest");

        // put is matched by PutRequest and shares KVRequestInterceptor with the other four KV
        // calls.
        transformerMethod = new TransformerMethod("put", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.KVRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType3 = new ArrayList<>();

        paramType3.add("io.etcd.jetcd.api.DeleteRangeRequest");

        transformerMethod = new TransformerMethod("deleteRange", paramType3,
                "com.rendarel.apm.plugin.jetcd.interceptor.KVRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType4 = new ArrayList<>();

        paramType4.add("io.etcd.jetcd.api.TxnRequest");

        transformerMethod = new TransformerMethod("txn", paramType4,
                "com.rendarel.apm.plugin.jetcd.interceptor.KVRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType5 = new ArrayList<>();

        paramType5.add("io.etcd.jetcd.api.CompactionRequest");

        // compact is matched by CompactionRequest, which differs from its method name; both must
        // match for the hook to apply.
        transformerMethod = new TransformerMethod("compact", paramType5,
                "com.rendarel.apm.plugin.jetcd.interceptor.KVRequestInterceptor");

        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true and names no fields, as the other gRPC stub listeners here do.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
