/*
 * Registers Netty's AbstractBootstrap for instrumentation and routes its two-argument attr method
 * to AbstractBootstrapInterceptor, which stores trace context on the value being set.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AbstractBootstrap
 */
public class AbstractBootstrapListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // Class names here use the slash-separated internal form, while the parameter types below
        // use dotted names.
        classes.add("io/netty/bootstrap/AbstractBootstrap");
        return classes;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // Parameter types are listed in declaration order, key first and value second, to match
        // attr(AttributeKey, Object).
        params.add("io.netty.util.AttributeKey");
        params.add("java.lang.Object");
        TransformerMethod transformerMethod = new TransformerMethod("attr", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.AbstractBootstrapInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }


}
