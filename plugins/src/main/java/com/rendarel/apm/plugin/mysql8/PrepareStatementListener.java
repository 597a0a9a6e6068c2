/*
 * Hooks the driver's ClientPreparedStatement so that its execute, executeUpdate and executeQuery
 * methods each reach their own interceptor, and tags collected data as Mysql. The three
 * interceptors share one start and error path through PreparedStatementInteceptor and differ only
 * in how they count rows when the call ends.
 */
package com.rendarel.apm.plugin.mysql8;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 1.执行查询语句时，记录耗时等信息 2.执行编辑语句时，记录耗时等信息 3.执行select，ddl,dml语句时，记录耗时等信息
 */
public class PrepareStatementListener extends NamedListener {

    public PrepareStatementListener() {

    }

    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/mysql/cj/jdbc/ClientPreparedStatement");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // Each entry pairs a method name with an empty parameter-type list and the dotted name of
        // the interceptor class to run around it.
        TransformerMethod transformerMethod =
                new TransformerMethod("executeUpdate", new ArrayList<String>(),
                        "com.rendarel.apm.plugin.mysql8.interceptor.PreparedStatementExecuteUpdateInterceptor");
        transformerMethods.add(transformerMethod);

        transformerMethod = new TransformerMethod("execute",
                new ArrayList<String>(),
                "com.rendarel.apm.plugin.mysql8.interceptor.PreparedStatementExecuteInterceptor");
        transformerMethods.add(transformerMethod);

        transformerMethod = new TransformerMethod("executeQuery", new ArrayList<String>(),
                "com.rendarel.apm.plugin.mysql8.interceptor.PreparedStatementExecuteQueryInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }

    /**
     * Unlike the connection and result-set listeners, this one does not override hasAttribute.
     */
    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }

}
