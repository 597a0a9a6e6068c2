/*
 * Hooks three internal execution methods of the driver's StatementImpl, each with its own
 * interceptor, and tags collected data as Mysql. Unlike the prepared-statement listener, each
 * method here is matched with an explicit parameter-type list.
 */
package com.rendarel.apm.plugin.mysql8;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 1.执行编辑语句时，记录耗时等信息 2.执行select，ddl,dml语句时，记录耗时等信息 3.执行查询语句时，记录耗时等信息
 */
public class StatementListener extends NamedListener {

    public StatementListener() {
    }

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/mysql/cj/jdbc/StatementImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // The list holds names as Class.getName() gives them, so it reads ["java.lang.String",
        // "boolean", "boolean"]; primitive types appear by their keyword names.
        TransformerMethod
                transformerMethod =
                new TransformerMethod("executeUpdateInternal", Arrays.asList(String.class.getName(), boolean.class.getName(),
                        boolean.class.getName()),
                        "com.rendarel.apm.plugin.mysql8.interceptor.StatementExecuteUpdateInterceptor");
        transformerMethods.add(transformerMethod);

        // Two entries here, ["java.lang.String", "boolean"], which is one fewer than the
        // executeUpdateInternal list.
        transformerMethod = new TransformerMethod("executeInternal",
                Arrays.asList(String.class.getName(), boolean.class.getName()),
                "com.rendarel.apm.plugin.mysql8.interceptor.StatementExecuteInterceptor");
        transformerMethods.add(transformerMethod);

        // The literal "java.lang.String" equals String.class.getName(), so this one-entry list has
        // the same form as the lists above.
        transformerMethod =
            new TransformerMethod("executeQuery", Arrays.asList("java.lang.String"),
                "com.rendarel.apm.plugin.mysql8.interceptor.StatementExecuteQueryInterceptor");
        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }

}
