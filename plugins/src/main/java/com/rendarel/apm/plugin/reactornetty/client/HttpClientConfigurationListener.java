/*
 * Registers both request-configuration class names, HttpClientConfiguration and HttpClientConfig,
 * as attribute-carrying classes whose uri, method and uriStr fields are exposed for reading.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 获取http请求的uri、method字段
 */
public class HttpClientConfigurationListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/netty/http/client/HttpClientConfiguration");
        classes.add("reactor/netty/http/client/HttpClientConfig");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // HttpClientHandlerInterceptor reads these by index 0, 1 and 2, so reordering this list
        // breaks it.
        return Arrays.asList("uri", "method", "uriStr");
    }


}
