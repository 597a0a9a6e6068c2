package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Alibaba Dubbo 2.x: the invocation (also the provider's decoded one, a subclass) carries the stats
 * of its call from MonitorFilterInvokeInterceptor's onStart to its onFinally.
 */
public class RpcInvocationListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Collections.singletonList("com/alibaba/dubbo/rpc/RpcInvocation"));
    }

    @Override
    public boolean hasAttribute() {
        // Without an attribute, the invocation has nowhere to hold a call's stats between onStart
        // and onFinally.
        return true;
    }
}
