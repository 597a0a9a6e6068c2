/*
 * Names the GoldenDB ConnectionImpl class for instrumentation and attaches two interceptors to it.
 * GoldenDBConnectionInterceptor runs around construction: it registers the connection and stores
 * an id on the object. GoldenDBConnectionCloseInterceptor runs on close and reads that id back
 * through the object's TransformAccess attribute.
 */
package com.rendarel.apm.plugin.goldenDB;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/goldendb/jdbc/internal/core/io/ConnectionImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.goldenDB.interceptor.GoldenDBConnectionInterceptor", true);
        methods.add(method);

        TransformerMethod method2 = new TransformerMethod(
                "close",
                new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.GoldenDBConnectionCloseInterceptor");
        methods.add(method2);

        return methods;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true because both interceptors use an attribute on ConnectionImpl: one sets the
        // connection id and the other reads it on close.
        return true;
    }

    @Override
    public void addTag() {
        // Connection events are counted under the same "Mysql" tag that MysqlCollector reports
        // under.
        CollectorManager.addTag("Mysql");
    }

}
