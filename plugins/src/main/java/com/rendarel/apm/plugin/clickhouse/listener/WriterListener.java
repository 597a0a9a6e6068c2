/*
 * Adds no method hooks to the driver's Writer class and only exposes three of its fields.
 * SendInputInterceptor hands Writer instances to ClickHouseUtils.getWriterSql to get the SQL for
 * sendStream calls.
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

public class WriterListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("ru/yandex/clickhouse/Writer");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = Collections.emptyList();

        return methods;
    }

    @Override
    public List<String> getFields() {
        // By the same rule the other listeners rely on, this order sets each field's position in
        // getLopsFileds(): table 0, sql 1, format 2.
        return Arrays.asList("table", "sql", "format");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("ClickHouse");
    }
}
