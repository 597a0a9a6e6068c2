/*
 * Instruments the driver's connection class. initConnection and initTimeZone, each taking
 * ClickHouseProperties, go to ConnectionInitInterceptor, and close goes to
 * ConnectionCloseInterceptor. The listener also exposes the "properties" field and turns on an
 * attribute map for connections. The interceptors use these to read settings and to store the id
 * and cluster URLs.
 */
package com.rendarel.apm.plugin.clickhouse.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClickHouseConnectionImplListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("ru/yandex/clickhouse/ClickHouseConnectionImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        // The same list object serves as the signature for both init entries.
        List<String> params = new ArrayList<String>();
        params.add("ru.yandex.clickhouse.settings.ClickHouseProperties");

        TransformerMethod initConnection = new TransformerMethod("initConnection", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.ConnectionInitInterceptor");
        methods.add(initConnection);

        TransformerMethod initTimeZone = new TransformerMethod("initTimeZone", params,
                "com.rendarel.apm.plugin.clickhouse.interceptor.ConnectionInitInterceptor");
        methods.add(initTimeZone);

        TransformerMethod close = new TransformerMethod("close", null,
                "com.rendarel.apm.plugin.clickhouse.interceptor.ConnectionCloseInterceptor");
        methods.add(close);

        return methods;
    }

    @Override
    public List<String> getFields() {
        // ConnectionInitInterceptor reads getLopsFileds()[0] as ClickHouseProperties, so
        // "properties" must stay first.
        return Arrays.asList("properties");
    }

    @Override
    public boolean hasAttribute() {
        // The interceptors save and read the "id" and "urls" entries in this attribute map on each
        // connection.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("ClickHouse");
    }
}
