/*
 * Hooks WebFlux's handler method mapping so that SpringMappingInterceptor runs around each
 * registerHandlerMethod call, where a handler method is registered together with its mapping.
 */
package com.rendarel.apm.plugin.reactornetty.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Spring WebFlux request mappings, as they are registered: the URL templates of the URL rows.
 */
public class WebFluxMappingListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/springframework/web/reactive/result/method/AbstractHandlerMethodMapping");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The three types pin the overload: handler, method and mapping; the mapping parameter is
        // generic and erases to Object, so java.lang.Object names it here.
        list.add(new TransformerMethod("registerHandlerMethod", Arrays.asList("java.lang.Object", "java.lang.reflect.Method", "java.lang.Object"),
                "com.rendarel.apm.plugin.reactornetty.server.interceptor.SpringMappingInterceptor"));
        return list;
    }
}
