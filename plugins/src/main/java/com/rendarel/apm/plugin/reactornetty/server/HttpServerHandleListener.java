/*
 * Instruments HttpServerHandle.onStateChange(Connection, ConnectionObserver$State), where
 * HttpServerHandleInterceptor sees each state change of a server connection. The Url tag is added
 * through CollectorManager.
 */
package com.rendarel.apm.plugin.reactornetty.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reactor Netty HTTP server requests: a request starts when its connection reaches REQUEST_RECEIVED and
 * ends when it is disconnecting or released.
 */
public class HttpServerHandleListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class is named in internal form with slashes, while the method's parameter types
        // below use dotted names.
        set.add("reactor/netty/http/server/HttpServer$HttpServerHandle");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Both parameter types are listed, so the method is picked out by its two-argument
        // signature.
        list.add(new TransformerMethod("onStateChange", Arrays.asList("reactor.netty.Connection", "reactor.netty.ConnectionObserver$State"),
                "com.rendarel.apm.plugin.reactornetty.server.interceptor.HttpServerHandleInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }
}
