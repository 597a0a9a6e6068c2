/*
 * Exposes the "sql" field of the driver's prepared statement class so SendInputInterceptor can use
 * it as the statement text.
 */
package com.rendarel.apm.plugin.clickhouse.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//只读取以下类的字段，不注入方法
public class ClickHousePreparedStatementListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("ru/yandex/clickhouse/ClickHousePreparedStatementImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = Collections.emptyList();

        return methods;
    }

    @Override
    public List<String> getFields() {
        // SendInputInterceptor reads index 0 as a String, so "sql" must stay first.
        return Arrays.asList("sql");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("ClickHouse");
    }
}
