/*
 * Registers jetcd's ClientBuilder with the agent so that its "endpoints" and "target" fields can
 * be read, without transforming any of its methods, and tags the collector as "Jetcd".
 */
package com.rendarel.apm.plugin.jetcd.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @description ClientBuilder的listener
 */
public class ClientBuilderListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> className = new HashSet<>();

        // Class names are given in slash-separated internal form, not dotted form.
        className.add("io/etcd/jetcd/ClientBuilder");

        return className;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // No methods are listed, so ClientBuilder is registered only for field access via
        // getFields.
        return Collections.emptyList();

    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("endpoints", "target");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jetcd");
    }
}
