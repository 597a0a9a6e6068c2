/*
 * Declares how c3p0's AbstractPoolBackedDataSource is instrumented. It names that class, hooks
 * both getConnection overloads with the same GetConnectionInterceptor, adds a C3P0 tag and lists
 * one field, poolManager. Each getter builds a new collection on every call, so no state is shared
 * between callers.
 */
package com.rendarel.apm.plugin.c3p0.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AbstractPoolBackedDataSourceListener extends NamedListener {
    
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class name uses the JVM internal form, with slashes in place of dots.
        set.add("com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource");
        return set;
    }
    
    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // An empty parameter list selects the no-argument overload, while the list built below
        // selects getConnection(String, String).
        TransformerMethod getConnection = new TransformerMethod("getConnection", params, "com.rendarel.apm.plugin.c3p0.interceptor.GetConnectionInterceptor");
        
        List<String> params2 = new ArrayList<String>();
        params2.add("java.lang.String");
        params2.add("java.lang.String");
        TransformerMethod getConnectionWithParams = new TransformerMethod("getConnection", params2, "com.rendarel.apm.plugin.c3p0.interceptor.GetConnectionInterceptor");
        
        list.add(getConnection);
        list.add(getConnectionWithParams);
        return list;
    }
    
    @Override
    public void addTag() {
        CollectorManager.addTag("C3P0");
    }
    
    @Override
    public List<String> getFields() {
        // Sized for its single entry.
        List<String> res = new ArrayList<String>(1);
        res.add("poolManager");
        return res;
    }
}
