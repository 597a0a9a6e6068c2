/*
 * Registers the driver's result-set implementation class without intercepting any method. It names
 * the class's rowsData field and tags collected data as GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 对结果集进行监听
 */
public class GaussResultSetImplListener extends NamedListener{

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/huawei/gauss/jdbc/inner/GaussResultSetImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // This immutable empty list means no method of the result-set class is wrapped.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // Arrays.asList returns a fixed-size list, so callers cannot add more field names to it.
        return Arrays.asList("rowsData");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
