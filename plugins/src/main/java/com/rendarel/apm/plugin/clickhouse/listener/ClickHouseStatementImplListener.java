/*
 * Hooks SendInputInterceptor onto two methods of the driver's statement class: getInputStream,
 * which takes the query text as a String, and sendStream, which takes a Writer and an HttpEntity.
 * The first parameter of each decides which branch of SendInputInterceptor.getSql is taken. The
 * collector and trace hooks therefore run around both kinds of call.
 */
package com.rendarel.apm.plugin.clickhouse.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClickHouseStatementImplListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("ru/yandex/clickhouse/ClickHouseStatementImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        List<String> params;

        // Each entry gets a fresh list because the two methods have different signatures.
        params = new ArrayList<String>();
        params.add("java.lang.String");
        params.add("java.util.Map");
        params.add("java.util.List");
        params.add("java.util.Map");

        TransformerMethod getInputStream = new TransformerMethod("getInputStream", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.SendInputInterceptor");
        methods.add(getInputStream);

        // The Writer passed here is the object whose fields WriterListener exposes.
        params = new ArrayList<String>();
        params.add("ru.yandex.clickhouse.Writer");
        params.add("org.apache.http.HttpEntity");

        TransformerMethod sendStream = new TransformerMethod("sendStream", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.SendInputInterceptor");

        methods.add(sendStream);

        return methods;
    }

    @Override
    public void addTag() {
        // Adds the "ClickHouse" tag to CollectorManager.
        CollectorManager.addTag("ClickHouse");
    }
}
