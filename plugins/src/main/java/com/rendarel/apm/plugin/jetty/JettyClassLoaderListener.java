/*
 * Registers Jetty's WebAppContext class for instrumentation and asks that its loadServerClasses
 * method be intercepted by JettyClassLoaderInterceptor.
 */
package com.rendarel.apm.plugin.jetty;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JettyClassLoaderListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Class names are given in slash-separated internal form, not with dots.
        set.add("org/eclipse/jetty/webapp/WebAppContext");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The parameter list stays empty, so the target method is described as taking no
        // arguments.
        List<String> params = new ArrayList<String>();
        TransformerMethod invoke = new TransformerMethod("loadServerClasses", params,
                "com.rendarel.apm.plugin.jetty.interceptor.JettyClassLoaderInterceptor");
        list.add(invoke);

        return list;
    }

}
