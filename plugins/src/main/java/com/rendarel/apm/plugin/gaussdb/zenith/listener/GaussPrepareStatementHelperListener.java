/*
 * Maps the driver's prepared-statement helper class to one interceptor for its three execution
 * methods, and tags collected data as GaussDb. Each method is matched by name and a single
 * prepared-statement parameter type. The three entries differ only in method name, so every
 * execute, executeUpdate and executeQuery call on this class reaches the same interceptor.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaussPrepareStatementHelperListener extends NamedListener {
    /**
     * All three method entries share this name, so changing it changes all of them at once.
     */
    private final static String INTERCEPTOR_NAME = "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.PreparedStatementExecuteInterceptor";

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/huawei/gauss/jdbc/inner/GaussPrepareStatementHelper");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        //execute
        List<String> parameters0 = new ArrayList<String>();
        parameters0.add("com.huawei.gauss.jdbc.inner.GaussPrepareStmtImpl");
        TransformerMethod execute = new TransformerMethod("execute", parameters0, INTERCEPTOR_NAME);
        list.add(execute);
        //executeUpdate
        List<String> parameters1 = new ArrayList<String>();
        parameters1.add("com.huawei.gauss.jdbc.inner.GaussPrepareStmtImpl");
        TransformerMethod executeUpdate = new TransformerMethod("executeUpdate", parameters1, INTERCEPTOR_NAME);
        list.add(executeUpdate);
        //executeQuery
        List<String> parameters2 = new ArrayList<String>();
        parameters2.add("com.huawei.gauss.jdbc.inner.GaussPrepareStmtImpl");
        TransformerMethod executeQuery = new TransformerMethod("executeQuery", parameters2, INTERCEPTOR_NAME);
        list.add(executeQuery);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
