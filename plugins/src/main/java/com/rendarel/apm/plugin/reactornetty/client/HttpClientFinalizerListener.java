/*
 * Registers Reactor Netty's HttpClientFinalizer and sends both its connect and _connect methods to
 * HttpClientFinalizerInterceptor, which opens a span and attaches the trace context to the
 * finalizer's configuration object. The config field is exposed through getFields so the
 * interceptor can reach that object.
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
 * HttpClientFinalizer
 */
public class HttpClientFinalizerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/netty/http/client/HttpClientFinalizer");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // The same empty parameter list object is passed to both entries, so adding a type to it
        // would change both.
        TransformerMethod transformerMethod = new TransformerMethod("connect", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientFinalizerInterceptor");
        transformerMethods.add(transformerMethod);
        TransformerMethod transformerMethod2 = new TransformerMethod("_connect", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientFinalizerInterceptor");
        transformerMethods.add(transformerMethod2);
        return transformerMethods;
    }

    @Override
    public List<String> getFields() {
        // HttpClientFinalizerInterceptor reads this field as index 0.
        return Arrays.asList("config");
    }


}
