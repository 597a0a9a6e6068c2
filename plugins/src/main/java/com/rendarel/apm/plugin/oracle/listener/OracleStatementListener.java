/*
 * Hooks three execution methods of the Oracle driver's OracleStatement class, each matched with
 * one String parameter, and routes all three to the same statement execute interceptor. It also
 * lists the sqlObject, autoKeyInfo and validRows fields and adds an Oracle tag through
 * CollectorManager.
 */
package com.rendarel.apm.plugin.oracle.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OracleStatementListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> s = new HashSet<String>();
        s.add("oracle/jdbc/driver/OracleStatement");
        return s;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> mt = new ArrayList<TransformerMethod>();

        // One fixed-size list from Arrays.asList is passed to all three entries; the type is
        // written as a dotted fully qualified name.
        List<String> params = Arrays.asList("java.lang.String");
        TransformerMethod tfm = new TransformerMethod("executeInternal", params,
                "com.rendarel.apm.plugin.oracle.interceptor.StatementExecuteInterceptor");
        mt.add(tfm);

        // Reassigning tfm does not lose the previous entry, which is already held in mt.
        tfm = new TransformerMethod("executeUpdateInternal", params,
                "com.rendarel.apm.plugin.oracle.interceptor.StatementExecuteInterceptor");
        mt.add(tfm);

        tfm = new TransformerMethod("executeQuery", params,
                "com.rendarel.apm.plugin.oracle.interceptor.StatementExecuteInterceptor");
        mt.add(tfm);

        return mt;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("sqlObject", "autoKeyInfo", "validRows");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Oracle");
    }
}
