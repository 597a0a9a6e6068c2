/*
 * Names the Oracle driver's OracleSql class for the framework with no method interception, listing
 * its originalSql and parameterSql fields and adding an Oracle tag via CollectorManager.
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

public class OracleSqlListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> s = new HashSet<String>();
        s.add("oracle/jdbc/driver/OracleSql");
        return s;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        // An empty list means no OracleSql method gets an interceptor; only the fields below are
        // declared.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("originalSql", "parameterSql");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Oracle");
    }
}
