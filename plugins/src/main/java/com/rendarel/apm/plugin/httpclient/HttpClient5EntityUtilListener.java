/*
 * Asks for the EntityUtils class in the core5 entity package to be instrumented. Its
 * three-argument toString is routed through HttpClient5EntityUtilInterceptor. The parameter list
 * holds the entity type, the content type and an int, in that order.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClient5EntityUtilListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("org/apache/hc/core5/http/io/entity/EntityUtils");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list=new ArrayList<>();
        List<String> params1 = new ArrayList<>();
        params1.add("org.apache.hc.core5.http.HttpEntity");
        params1.add("org.apache.hc.core5.http.ContentType");
        // int.class.getName() yields the string "int". This is how a primitive parameter is
        // written alongside the dotted names of the reference types.
        params1.add(int.class.getName());
        TransformerMethod toString1=new TransformerMethod("toString", params1,
            "com.rendarel.apm.plugin.httpclient.interceptor.HttpClient5EntityUtilInterceptor");
        list.add(toString1);
        return list;
    }
}
