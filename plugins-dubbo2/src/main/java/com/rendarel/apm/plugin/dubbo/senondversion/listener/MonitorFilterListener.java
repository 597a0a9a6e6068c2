/*
 * Weaves MonitorFilterInvokeInterceptor into MonitorFilter.invoke(Invoker, Invocation) of Alibaba
 * Dubbo 2.x and registers both the DubboProvider and the DubboConsumer tag, because one filter
 * method serves both sides.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alibaba Dubbo 2.x: every call passes MonitorFilter, on the consumer and on the provider side.
 */
public class MonitorFilterListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Collections.singletonList("com/alibaba/dubbo/monitor/support/MonitorFilter"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // Parameter types are given as dotted names, while getClasses gives the class in slash
        // form.
        return Collections.singletonList(new TransformerMethod("invoke",
                Arrays.asList("com.alibaba.dubbo.rpc.Invoker", "com.alibaba.dubbo.rpc.Invocation"),
                "com.rendarel.apm.plugin.dubbo.senondversion.interceptor.MonitorFilterInvokeInterceptor"));
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("DubboProvider");
        CollectorManager.addTag("DubboConsumer");
    }
}
