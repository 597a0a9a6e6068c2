/*
 * Points instrumentation at the gaussjdbc PgStatement class, attaching one interceptor to
 * executeInternal, and labels collected data as GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussjdbc;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaussStatementListener extends NamedListener {


    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("com/huawei/gaussdb/jdbc/jdbc/PgStatement");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<>();

        // The parameter types match the executeInternal signature that takes the driver's
        // CachedQuery and ParameterList, given by dot-separated name, then int.class.getName(),
        // which yields "int". Class names here use dots, while getClasses uses slashes.
        TransformerMethod transformerMethod = new TransformerMethod(
                "executeInternal",
                Arrays.asList("com.huawei.gaussdb.jdbc.core.CachedQuery",
                        "com.huawei.gaussdb.jdbc.core.ParameterList",
                        int.class.getName()),
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc.GaussStatementExecuteInternalInterceptor");
        methods.add(transformerMethod);

        return methods;
    }

    /**
     * Uses the same tag as the gaussjdbc connection, result-set and query-key listeners.
     */
    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
