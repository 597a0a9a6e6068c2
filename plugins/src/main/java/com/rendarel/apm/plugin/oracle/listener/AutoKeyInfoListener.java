/*
 * Points the framework at the Oracle driver's AutoKeyInfo class without intercepting any method,
 * exposing two of its fields by name and adding an Oracle tag through CollectorManager.
 */
package com.rendarel.apm.plugin.oracle.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoKeyInfoListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> s = new HashSet<String>();
        // Slash separators give the JVM internal class name form, not the dotted one.
        s.add("oracle/jdbc/driver/AutoKeyInfo");
        return s;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("originalSql", "newSql");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Oracle");
    }
}
