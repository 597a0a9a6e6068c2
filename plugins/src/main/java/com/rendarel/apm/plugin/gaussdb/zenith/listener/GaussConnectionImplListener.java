/*
 * Registers the driver's connection implementation class for instrumentation. Its connect and
 * close methods are paired with interceptor classes that are named only by string, and collected
 * data is tagged GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gauss连接监听
 */
public class GaussConnectionImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // The target class name is in slash-separated internal form, unlike the dotted names used
        // for the interceptors below.
        Set<String> classes = new HashSet<String>();
        classes.add("com/huawei/gauss/jdbc/inner/GaussConnectionImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        //建立连接
        List<String> parameters = new ArrayList<String>();
        parameters.add("java.net.SocketAddress");
        parameters.add("java.util.Properties");
        // The interceptor is referenced only by its fully qualified name, so renaming that class
        // means updating this string by hand.
        TransformerMethod doConnect = new TransformerMethod("doConnect",null,"com.rendarel.apm.plugin.gaussdb.zenith.interceptor.ConnectionConnectInterceptor");
        list.add(doConnect);
        //断开连接
        TransformerMethod close = new TransformerMethod("close",null,"com.rendarel.apm.plugin.gaussdb.zenith.interceptor.ConnectionCloseInterceptor");
        list.add(close);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        // Among the listeners here, this is the only one that overrides this method to return
        // true.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }
}
