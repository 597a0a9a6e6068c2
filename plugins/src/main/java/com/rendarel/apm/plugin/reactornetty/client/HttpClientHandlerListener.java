/*
 * Registers the HttpClientHandler inner class of HttpClientConnect so HttpClientHandlerInterceptor
 * runs on it, marks it as attribute-carrying, and adds an HttpClient tag through CollectorManager.
 * The handler is where the request context map, with url and method added, ends up after
 * construction.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * reactor.netty.http.client.HttpClientConnect$HttpClientHandler
 */
public class HttpClientHandlerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/netty/http/client/HttpClientConnect$HttpClientHandler");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // The method name is the inner class's own simple name, which points this entry at its
        // constructor; parameters are passed as null here rather than as an empty list.
        TransformerMethod transformerMethod = new TransformerMethod("HttpClientHandler", null,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientHandlerInterceptor", true);
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }

}
