/*
 * Hooks the setPatterns method of the nested Config class of the gateway's path route predicate
 * factory, so that PathPatternPredicateInterceptor runs around each call that sets a route's path
 * patterns.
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
 * Spring Cloud Gateway path routes, as they are configured: the URL templates of the URL rows.
 */
public class PathRoutePredicateListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The $ separates the nested class from its outer class, as in the JVM's internal class
        // names.
        set.add("org/springframework/cloud/gateway/handler/predicate/PathRoutePredicateFactory$Config");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Only the one-argument setPatterns(List) overload is selected.
        list.add(new TransformerMethod("setPatterns", Arrays.asList("java.util.List"),
                "com.rendarel.apm.plugin.reactornetty.server.interceptor.PathPatternPredicateInterceptor"));
        return list;
    }
}
