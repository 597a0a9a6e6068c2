/*
 * Marks the gaussjdbc driver's BaseQueryKey class for instrumentation so that its sql field can be
 * read. None of its methods are wrapped, and collected data is tagged as GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaussBaseQueryKeyListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gaussdb/jdbc/core/BaseQueryKey");
        return classes;
    }

    /**
     * Collections.singletonList gives an immutable one-element list, so callers cannot add more
     * field names to it.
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
