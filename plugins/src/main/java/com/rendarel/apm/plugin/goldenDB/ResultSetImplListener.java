/*
 * Names the GoldenDB ResultSetImpl class and attaches interceptors to its close and next methods.
 * The result set carries an attribute through TransformAccess. On close, ResultSetCloseInterceptor
 * reads a ResultSetAttribute from it, sends the stored span event with the collected rows when
 * body detail is on, and then clears the attribute.
 */
package com.rendarel.apm.plugin.goldenDB;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResultSetImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/goldendb/jdbc/internal/core/io/ResultSetImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        TransformerMethod method2 = new TransformerMethod("close", new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.ResultSetCloseInterceptor");
        methods.add(method2);

        TransformerMethod method = new TransformerMethod("next", new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.ResultSetNextInterceptor");
        methods.add(method);
        return methods;
    }

    @Override
    public boolean hasAttribute() {

        // ResultSetCloseInterceptor reads and clears an attribute on this class, so the class is
        // flagged as carrying one.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }

}
