/*
 * Registers one interception on the Oracle driver's OraclePreparedStatement class: its
 * executeInternal method, with an empty parameter type list, is routed to a prepared-statement
 * execute interceptor. Unlike the sibling listeners it declares no fields, and it adds an Oracle
 * tag through CollectorManager.
 */
package com.rendarel.apm.plugin.oracle.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OraclePreparedStatementListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> s = new HashSet<String>();
        s.add("oracle/jdbc/driver/OraclePreparedStatement");
        return s;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> mt = new ArrayList<TransformerMethod>();
        // The interceptor is given as a fully qualified name in a string, so renaming that class
        // will not fail compilation here.
        TransformerMethod tfm = new TransformerMethod("executeInternal", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.oracle.interceptor.PreparedStatementExecuteInterceptor");
        mt.add(tfm);

        return mt;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Oracle");
    }

}
