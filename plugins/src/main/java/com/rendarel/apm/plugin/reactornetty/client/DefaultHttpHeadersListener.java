/*
 * Registers Netty's DefaultHttpHeaders so that its set(HttpHeaders) overload is handed to
 * DefaultHttpHeadersInterceptor, which copies tracing headers from the current header object into
 * the one passed in.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DefaultHttpHeaders
 */
public class DefaultHttpHeadersListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("io/netty/handler/codec/http/DefaultHttpHeaders");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // Only the overload taking a single HttpHeaders argument is listed; set(name, value) calls
        // on the same class are not routed to the interceptor.
        params.add("io.netty.handler.codec.http.HttpHeaders");
        TransformerMethod transformerMethod = new TransformerMethod("set", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.DefaultHttpHeadersInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }


}
