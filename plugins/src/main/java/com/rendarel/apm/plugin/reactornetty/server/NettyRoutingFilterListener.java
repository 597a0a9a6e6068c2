/*
 * Registers a hook on the gateway's routing filter: getClasses names the one class to transform in
 * slash-separated internal form, getTransformerMethod picks its filter method and the interceptor
 * run around it, and addTag passes the tag name Url to CollectorManager.addTag.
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
 * Spring Cloud Gateway requests, as they are routed.
 */
public class NettyRoutingFilterListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/springframework/cloud/gateway/filter/NettyRoutingFilter");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The two parameter types, given as dotted class names, select the filter overload taking
        // ServerWebExchange and GatewayFilterChain; the interceptor is named only by its class
        // name as a string.
        list.add(new TransformerMethod("filter", Arrays.asList("org.springframework.web.server.ServerWebExchange", "org.springframework.cloud.gateway.filter.GatewayFilterChain"),
                "com.rendarel.apm.plugin.reactornetty.server.interceptor.NettyRoutingFilterInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }
}
