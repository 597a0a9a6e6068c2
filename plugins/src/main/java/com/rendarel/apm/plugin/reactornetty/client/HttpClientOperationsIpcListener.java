/*
 * Registers HttpClientOperations under the reactor.ipc.netty package and sends its
 * headers(HttpHeaders) method to HttpClientOperationsIpcInterceptor. The class is also marked
 * attribute-carrying and its requestHeaders field is exposed, so the interceptor can reach the
 * outgoing request headers.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * HttpClientOperations
 */
public class HttpClientOperationsIpcListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // HttpClientOperationsListener registers the same simple class name under reactor.netty;
        // the two package paths are distinct classes, and each needs its own entry.
        classes.add("reactor/ipc/netty/http/client/HttpClientOperations");
        return classes;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("io.netty.handler.codec.http.HttpHeaders");
        TransformerMethod transformerMethod = new TransformerMethod("headers", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientOperationsIpcInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }


    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("requestHeaders");
    }


}
