/*
 * Registers BalancedGetConnectionInterceptor on two getConnection overloads of the driver's
 * balanced data source, so the cluster address list is captured whichever of them the application
 * calls. Class names are given in slash form, and parameter types in dotted form.
 */
package com.rendarel.apm.plugin.clickhouse.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BalancedClickhouseDataSourceListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("ru/yandex/clickhouse/BalancedClickhouseDataSource");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        // An empty list selects the no-argument overload; the second entry selects the overload
        // taking two Strings.
        List<String> params = Collections.emptyList();
        TransformerMethod getConnection = new TransformerMethod("getConnection", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.BalancedGetConnectionInterceptor");

        params = Arrays.asList("java.lang.String", "java.lang.String");
        TransformerMethod getConnection2 = new TransformerMethod("getConnection", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.BalancedGetConnectionInterceptor");

        methods.add(getConnection);
        methods.add(getConnection2);
        return methods;
    }

    @Override
    public void addTag() {
        // Adds the "ClickHouse" tag to CollectorManager, as each listener in this plugin does.
        CollectorManager.addTag("ClickHouse");
    }
}
