/*
 * Hooks the driver's ResultSetImpl so that close and next each reach an interceptor, and tags
 * collected data as Mysql. On close, ResultSetCloseInterceptor reads a ResultSetAttribute kept on
 * the result set and sends its span event with the collected rows.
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
 * 1.结果集关闭时，上报结果集数据 2.使用结果集的next方法时，记录结果集
 */
public class ResultSetImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/mysql/cj/jdbc/result/ResultSetImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // close is listed before next, and both use an empty parameter-type list.
        TransformerMethod transformerMethod =
            new TransformerMethod("close", new ArrayList<String>(),
                "com.rendarel.apm.plugin.mysql8.interceptor.ResultSetCloseInterceptor");
        transformerMethods.add(transformerMethod);

        transformerMethod =
            new TransformerMethod("next", new ArrayList<String>(),
                "com.rendarel.apm.plugin.mysql8.interceptor.ResultSetNextInterceptor");
        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    /**
     * Returns true; ResultSetCloseInterceptor reads and then clears its data through the result
     * set's TransformAccess attribute.
     */
    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }
}
