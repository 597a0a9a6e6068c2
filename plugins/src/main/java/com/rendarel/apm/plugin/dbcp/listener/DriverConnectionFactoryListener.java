/*
 * Names DBCP 2's DriverConnectionFactory as a class to instrument and pairs its createConnection
 * method with an interceptor referenced only by its class name. It also registers the same DBCP
 * tag as the data-source listener.
 */
package com.rendarel.apm.plugin.dbcp.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DriverConnectionFactoryListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/commons/dbcp2/DriverConnectionFactory");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // The interceptor is named by a string, so the compiler will not catch a renamed or moved
        // interceptor class.
        TransformerMethod createConnection = new TransformerMethod("createConnection", params, "com.rendarel.apm.plugin.dbcp.interceptor.TimeSpanInterceptor");
        list.add(createConnection);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("DBCP");
    }

}
