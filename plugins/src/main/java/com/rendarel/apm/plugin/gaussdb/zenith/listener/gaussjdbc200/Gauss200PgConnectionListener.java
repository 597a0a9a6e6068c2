/*
 * Registers the gauss200 PgConnection class for instrumentation, with one interceptor on its
 * constructor and another on close, so the connection is observed at creation and at closing.
 * hasAttribute returns true, and the tag is GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc200;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gauss200PgConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gauss200/jdbc/jdbc/PgConnection");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<>();


        // Unlike the close entry, the constructor entry uses the four-argument constructor with
        // true as its last value. Both entries pass null for parameter types and name interceptors
        // from the gaussjdbc200 package.
        TransformerMethod transformerMethod = new TransformerMethod(
                "constructor",
                null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc200.Gauss200ConnectionInterceptor",
                true);
        methods.add(transformerMethod);

        TransformerMethod transformerMethod1 = new TransformerMethod(
                "close",
                null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc200.Gauss200ConnectionCloseInterceptor");
        methods.add(transformerMethod1);

        return methods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
