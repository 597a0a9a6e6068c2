/*
 * Declares how c3p0's C3P0PooledConnectionPoolManager is instrumented. Three of its members, the
 * constructor, poolsInit and createPooledConnectionPool, are each hooked with TimeSpanInterceptor,
 * and the class is tagged C3P0. Each member is picked by name plus an ordered list of parameter
 * type names, so every list must follow the real signature's order and types.
 */
package com.rendarel.apm.plugin.c3p0.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PoolManagerListener extends NamedListener {
    
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("com/mchange/v2/c3p0/impl/C3P0PooledConnectionPoolManager");
        return set;
    }
    
    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("javax.sql.ConnectionPoolDataSource");
        params.add("java.util.Map");
        params.add("java.util.Map");
        // int.class.getName() yields "int", the primitive's name, not java.lang.Integer.
        params.add(int.class.getName());
        params.add("java.lang.String");
        params.add("java.lang.String");
        // Only this entry passes the extra true argument; the other two use the three-argument
        // form.
        TransformerMethod constructor =  new TransformerMethod("constructor", params, "com.rendarel.apm.plugin.c3p0.interceptor.TimeSpanInterceptor", true);
        
        // A new empty list selects the no-argument poolsInit.
        TransformerMethod poolsInit =  new TransformerMethod("poolsInit", new ArrayList<String>(), "com.rendarel.apm.plugin.c3p0.interceptor.TimeSpanInterceptor");
        
        List<String> params2 = new ArrayList<String>();
        params2.add("com.mchange.v2.c3p0.impl.DbAuth");
        TransformerMethod createPooledConnectionPool =  new TransformerMethod("createPooledConnectionPool", params2, "com.rendarel.apm.plugin.c3p0.interceptor.TimeSpanInterceptor");
        
        list.add(constructor);
        list.add(poolsInit);
        list.add(createPooledConnectionPool);
        return list;
    }
    
    @Override
    public void addTag() {
        CollectorManager.addTag("C3P0");
    }
}
