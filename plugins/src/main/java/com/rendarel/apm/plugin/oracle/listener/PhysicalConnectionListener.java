/*
 * Instruments the Oracle driver's PhysicalConnection class at two points, construct and the
 * no-argument close, each sent to its own interceptor named by string. It also lists the database
 * and lifecycle fields, returns true from hasAttribute and adds an Oracle tag through
 * CollectorManager.
 */
package com.rendarel.apm.plugin.oracle.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhysicalConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> s = new HashSet<String>();
        s.add("oracle/jdbc/driver/PhysicalConnection");
        return s;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> mt = new ArrayList<TransformerMethod>();
        // This is the only entry built with the four-argument constructor: parameter types are
        // null rather than an empty list, and the trailing flag is true.
        TransformerMethod tfm = new TransformerMethod("construct", null,
                "com.rendarel.apm.plugin.oracle.interceptor.ConnectionConsInterceptor", true);
        mt.add(tfm);

        tfm = new TransformerMethod("close", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.oracle.interceptor.ConnectionCloseInterceptor");
        mt.add(tfm);
        return mt;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("database", "lifecycle");
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Oracle");
    }
}
