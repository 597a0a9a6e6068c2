/*
 * Registers the driver's prepared-SQL class with no intercepted methods. It names one field,
 * toServerSql, and tags data as GaussDb.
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

public class GaussPreparedSqlListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/huawei/gauss/jdbc/inner/GaussPreparedSql");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // There are no method entries, so this listener adds only the field list and the tag.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // This is a single-element, fixed-size list, and the name must equal the declared field
        // exactly.
        return Arrays.asList("toServerSql");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
