/*
 * Marks the gauss200 driver's BaseQueryKey class for instrumentation so that its sql field can be
 * read, wrapping no methods and tagging collected data as GaussDb. It mirrors the gaussjdbc
 * listener except for the package prefix.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc200;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gauss200BaseQueryKeyListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gauss200/jdbc/core/BaseQueryKey");
        return classes;
    }

    /**
     * singletonList returns an immutable single-element list of field names.
     */
    @Override
    public List<String> getFields() {
        return Collections.singletonList("sql");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return new ArrayList<>();
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
