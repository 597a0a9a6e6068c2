/*
 * Routes Druid's concrete data source to a connection interceptor: its getConnection overload
 * taking one long is bound, by class name, to that interceptor, and data collected from it is
 * tagged Druid.
 */
package com.rendarel.apm.plugin.druid.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DruidDataSourceListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/alibaba/druid/pool/DruidDataSource");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> args = new ArrayList<String>();
        // long.class.getName() gives the primitive name "long", so this argument list tells
        // getConnection(long) apart from other getConnection overloads by its single long
        // parameter.
        args.add(long.class.getName());
        TransformerMethod method = new TransformerMethod("getConnection", args,
                "com.rendarel.apm.plugin.druid.interceptor.GetConnectionInterceptor");
        list.add(method);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Druid");
    }
}
