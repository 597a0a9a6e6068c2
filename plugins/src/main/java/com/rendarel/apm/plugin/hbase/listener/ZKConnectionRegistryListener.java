/*
 * Names two HBase client registry classes for the listener framework, with no methods to transform
 * and the single field "zk", and adds the "HBase" tag through CollectorManager.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZKConnectionRegistryListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        // Class names use the JVM internal form, with slashes instead of dots.
        set.add("org/apache/hadoop/hbase/client/ZKConnectionRegistry");
        set.add("org/apache/hadoop/hbase/client/ZKAsyncRegistry");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // The shared empty list is immutable, so callers cannot add methods to it.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        return Collections.singletonList("zk");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("HBase");
    }
}
