package com.rendarel.apm.plugin.reactornetty.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The request data that a Reactor Netty server connection receives, traced in its request's span.
 */
public class HttpServerOperationsListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class name is in internal form, with slashes.
        set.add("reactor/netty/http/server/HttpServerOperations");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // onInboundNext receives each inbound message of the connection, one call per message.
        list.add(new TransformerMethod("onInboundNext", Arrays.asList("io.netty.channel.ChannelHandlerContext", "java.lang.Object"),
                "com.rendarel.apm.plugin.reactornetty.server.interceptor.HttpServerOperationsInterceptor"));
        return list;
    }

    /**
     * The request's context, which HttpServerHandleInterceptor keeps on the connection.
     */
    @Override
    public boolean hasAttribute() {
        // Gives the operations an attribute slot for the request's context.
        return true;
    }
}
