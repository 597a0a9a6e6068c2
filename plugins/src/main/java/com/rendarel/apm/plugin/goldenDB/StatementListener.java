/*
 * Names the GoldenDB StatementImpl class and maps three of its methods to interceptors:
 * executeUpdateInternal, executeInternal and executeQuery. Unlike the prepared-statement listener,
 * each entry gives an exact list of parameter type names to single out one overload.
 */
package com.rendarel.apm.plugin.goldenDB;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatementListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // The class name uses slashes, the internal JVM form, as in the other listeners.
        classes.add("com/goldendb/jdbc/StatementImpl");

        return classes;
    }

    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        // boolean.class.getName() yields "boolean", so this list reads ("java.lang.String",
        // "boolean", "boolean"): a String followed by two primitive booleans.
        TransformerMethod method = new TransformerMethod(
                "executeUpdateInternal",
                Arrays.asList("java.lang.String", boolean.class.getName(), boolean.class.getName()),
                "com.rendarel.apm.plugin.goldenDB.interceptor.StatementExecuteUpdateInterceptor");
        methods.add(method);
        TransformerMethod method1 = new TransformerMethod("executeInternal",
                Arrays.asList("java.lang.String", boolean.class.getName()),
                "com.rendarel.apm.plugin.goldenDB.interceptor.StatementExecuteInterceptor");

        methods.add(method1);

        // Only the executeQuery overload that takes a single String is listed here.
        TransformerMethod method2 = new TransformerMethod("executeQuery",
                Arrays.asList("java.lang.String"),
                "com.rendarel.apm.plugin.goldenDB.interceptor.StatementExecuteQueryInterceptor");

        methods.add(method2);

        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }
}
