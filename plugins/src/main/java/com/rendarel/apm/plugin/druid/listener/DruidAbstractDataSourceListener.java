/*
 * Picks the Druid class and method to instrument. The target class is Druid's abstract data
 * source, given in slash-separated internal form. Its createPhysicalConnection overload taking a
 * String and a Properties is bound, by class name, to the timing interceptor. A Druid tag is also
 * added to the collector.
 */
package com.rendarel.apm.plugin.druid.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DruidAbstractDataSourceListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // Slashes follow the JVM internal class-name form, while the parameter types below use
        // dotted names.
        classes.add("com/alibaba/druid/pool/DruidAbstractDataSource");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> args = new ArrayList<String>();
        args.add("java.lang.String");
        args.add("java.util.Properties");
        TransformerMethod method = new TransformerMethod("createPhysicalConnection", args,
                "com.rendarel.apm.plugin.druid.interceptor.TimeSpanInterceptor");
        list.add(method);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Druid");
    }
}
