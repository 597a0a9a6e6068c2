/*
 * Registers the driver's prepared-statement implementation class without intercepting any method.
 * It only asks for two of the class's fields and tags data as GaussDb.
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

public class GaussPrepareStmtImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/huawei/gauss/jdbc/inner/GaussPrepareStmtImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // The list is empty, so no method of this class is wrapped, and the class contributes only
        // the field names below.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // These names must match the declared fields exactly, including spelling.
        return Arrays.asList("orginalSql", "parsedSql");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
