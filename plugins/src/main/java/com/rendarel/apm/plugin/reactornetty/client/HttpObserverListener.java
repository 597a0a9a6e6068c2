/*
 * Registers the HttpObserver inner class of HttpClientConnect and sends two of its members to
 * HttpObserverInterceptor: onStateChange(Connection, State) and the constructor taking a MonoSink
 * and an HttpClientHandler. Its handler field is exposed, giving the interceptor access to the
 * HttpClientHandler where the request context map was stored.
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
 * HttpObserver
 */
public class HttpObserverListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/netty/http/client/HttpClientConnect$HttpObserver");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("reactor.netty.Connection");
        params.add("reactor.netty.ConnectionObserver$State");
        // Two separate parameter lists are built because each entry describes a different
        // signature.
        TransformerMethod transformerMethod = new TransformerMethod("onStateChange", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpObserverInterceptor");
        transformerMethods.add(transformerMethod);
        List<String> params1 = new ArrayList<String>();
        params1.add("reactor.core.publisher.MonoSink");
        params1.add("reactor.netty.http.client.HttpClientConnect$HttpClientHandler");
        // Named after the class itself to match its constructor, whose MonoSink argument can be
        // the DefaultMonoSink that DefaultMonoSinkListener marks as attribute-carrying.
        TransformerMethod transformerMethod1 = new TransformerMethod("HttpObserver", params1,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpObserverInterceptor", true);
        transformerMethods.add(transformerMethod1);

        return transformerMethods;
    }


    @Override
    public List<String> getFields() {
        return Arrays.asList("handler");
    }


}
