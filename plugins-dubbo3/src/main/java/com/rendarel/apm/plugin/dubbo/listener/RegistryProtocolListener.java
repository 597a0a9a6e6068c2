package com.rendarel.apm.plugin.dubbo.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Apache Dubbo: the provider URL registered with the registry carries the agent's environment and
 * domain. getUrlToRegistry(providerUrl, registryUrl) makes it up to 3.1; register(registryUrl,
 * providerUrl), the shape that SpringContainerStartInterceptor reads, registers it in 2.7 (3.x has
 * no such method).
 */
public class RegistryProtocolListener extends NamedListener {

    /**
     * Both hooked methods take two URL arguments, so this one name fills both slots of each
     * parameter list.
     */
    private static final String URL = "org.apache.dubbo.common.URL";

    @Override
    public Set<String> getClasses() {
        // The class name is in slash-separated internal form, not the dotted form used for the
        // parameter types.
        return new HashSet<String>(Collections.singletonList("org/apache/dubbo/registry/integration/RegistryProtocol"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("getUrlToRegistry", Arrays.asList(URL, URL),
                "com.rendarel.apm.plugin.dubbo.interceptor.RegistryProtocolGetUrlToRegistryInterceptor"));
        // Both entries have the same (URL, URL) parameter list, so the method name alone tells the
        // two hooks apart.
        list.add(new TransformerMethod("register", Arrays.asList(URL, URL),
                "com.rendarel.apm.plugin.dubbo.interceptor.SpringContainerStartInterceptor"));
        return list;
    }
}
