/*
 * Marks the gauss200 PgResultSet class for instrumentation so that its rows and fields fields can
 * be read. No methods are wrapped, hasAttribute returns true and GaussDb is the tag.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc200;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gauss200ResultSetListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gauss200/jdbc/jdbc/PgResultSet");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return new ArrayList<>();
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }

    /**
     * Arrays.asList gives a fixed-size list, so any new field name must go into this call rather
     * than being appended later.
     */
    @Override
    public List<String> getFields() {
        return Arrays.asList("rows", "fields");
    }

}
