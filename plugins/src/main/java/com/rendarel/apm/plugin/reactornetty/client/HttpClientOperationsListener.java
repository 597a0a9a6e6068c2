/*
 * Registers HttpClientOperations under reactor.netty and routes
 * onInboundNext(ChannelHandlerContext, Object) to HttpClientOperationsInterceptor, which closes
 * the request span when a response message arrives. Marking the class attribute-carrying lets that
 * interceptor read the context map stored on the operations object.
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
public class HttpClientOperationsListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/netty/http/client/HttpClientOperations");
        return classes;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("io.netty.channel.ChannelHandlerContext");
        // The message parameter is Object, so every inbound message matches; the interceptor
        // itself checks for HttpResponse and ignores the rest.
        params.add("java.lang.Object");
        TransformerMethod transformerMethod = new TransformerMethod("onInboundNext", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientOperationsInterceptor");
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
