/*
 * Marks the Dubbo invoker classes for instrumentation. In each class listed by getClasses, the
 * invoke method that takes one Invocation is routed to the same InvokerInvokeInterceptor, so
 * consumer-side and provider-side calls share one interceptor. addTag announces both the provider
 * tag and the consumer tag to the collector manager.
 */
package com.rendarel.apm.plugin.dubbo.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Apache Dubbo: the consumer's protocol invokers (AbstractInvoker, which waits for a synchronous
 * call's result) and the provider's invokers of the service object (AbstractProxyInvoker).
 */
public class InvokerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // Class names use the slash-separated internal form, while the parameter type below uses
        // dots.
        return new HashSet<String>(Arrays.asList("org/apache/dubbo/rpc/protocol/AbstractInvoker",
                "org/apache/dubbo/rpc/proxy/AbstractProxyInvoker"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.singletonList(new TransformerMethod("invoke",
                Collections.singletonList("org.apache.dubbo.rpc.Invocation"),
                "com.rendarel.apm.plugin.dubbo.interceptor.InvokerInvokeInterceptor"));
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("DubboProvider");
        CollectorManager.addTag("DubboConsumer");
    }
}
