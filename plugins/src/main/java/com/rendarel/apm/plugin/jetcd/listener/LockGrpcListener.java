/*
 * Instruments the lock and unlock calls of the lock future stub, each matched by its single
 * request type and sent to LockRequestInterceptor. The listener reports hasAttribute true and tags
 * the collector as "Jetcd".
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
 * @description 锁的grpc层的listener
 */
public class LockGrpcListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        // The lock stub is in the io/etcd/jetcd/api/lock package, not io/etcd/jetcd/api like the
        // other stubs.
        className.add("io/etcd/jetcd/api/lock/LockGrpc$LockFutureStub");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<>();

        List<String> paramType = new ArrayList<>();

        // The request types are in the io.etcd.jetcd.api.lock package too; the fully qualified
        // name must match for the hook to apply.
        paramType.add("io.etcd.jetcd.api.lock.LockRequest");

        TransformerMethod transformerMethod = new TransformerMethod("lock", paramType,
                "com.rendarel.apm.plugin.jetcd.interceptor.LockRequestInterceptor");

        transformerMethods.add(transformerMethod);

        List<String> paramType2 = new ArrayList<>();

        paramType2.add("io.etcd.jetcd.api.lock.UnlockRequest");

        // unlock is matched by UnlockRequest and shares LockRequestInterceptor with lock.
        transformerMethod = new TransformerMethod("unlock", paramType2,
                "com.rendarel.apm.plugin.jetcd.interceptor.LockRequestInterceptor");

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
