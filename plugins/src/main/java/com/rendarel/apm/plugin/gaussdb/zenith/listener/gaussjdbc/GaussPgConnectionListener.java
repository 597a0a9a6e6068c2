/*
 * Registers the gaussjdbc PgConnection class for instrumentation, with one interceptor on its
 * constructor and another on close, so a connection is seen both when it is created and when it is
 * closed. hasAttribute returns true, and addTag labels collected data as GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaussPgConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gaussdb/jdbc/jdbc/PgConnection");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<>();


        // The constructor entry passes null for parameter types and is the only entry here given a
        // fourth argument, true. The close entry uses the three-argument form.
        TransformerMethod transformerMethod = new TransformerMethod(
                "constructor",
                null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc.GaussConnectionInterceptor",
                true);
        methods.add(transformerMethod);

        TransformerMethod transformerMethod1 = new TransformerMethod(
                "close",
                null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc.GaussConnectionCloseInterceptor");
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
