/*
 * Declares HBase's ConnectionImplementation with no methods to intercept, only the metaCache,
 * clusterId and registry fields to expose, and tags it as HBase.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionImplementationListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/hadoop/hbase/client/ConnectionImplementation");

        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // Arrays.asList gives a fixed-size list: set works, but add and remove throw.
        return Arrays.asList("metaCache", "clusterId", "registry");
    }

    @Override
    public void addTag() {


        CollectorManager.addTag("HBase");
    }
}
