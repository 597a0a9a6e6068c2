package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alibaba Dubbo 2.x: a server (provider) or client (consumer) made for a URL has its thread pool in
 * the field executor, which ExecutorRepositoryInterceptor hands to the collector of the URL's side.
 */
public class RemotingListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Arrays.asList("com/alibaba/dubbo/remoting/transport/AbstractServer",
                "com/alibaba/dubbo/remoting/transport/AbstractClient"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // Both AbstractServer and AbstractClient are matched on their (URL, ChannelHandler)
        // constructor, so servers and clients go through the same interceptor.
        return Collections.singletonList(new TransformerMethod("constructor",
                Arrays.asList("com.alibaba.dubbo.common.URL", "com.alibaba.dubbo.remoting.ChannelHandler"),
                "com.rendarel.apm.plugin.dubbo.senondversion.interceptor.ExecutorRepositoryInterceptor", true));
    }

    @Override
    public List<String> getFields() {
        // This must equal the declared field name in both classes, because the interceptor reads
        // the thread pool from it.
        return Collections.singletonList("executor");
    }
}
