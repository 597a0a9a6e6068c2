/*
 * Weaves three methods of Alibaba Dubbo 2.x's RegistryProtocol, register(URL, URL),
 * export(Invoker) and refer(Class, URL), each with its own interceptor class from one package.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alibaba Dubbo 2.x: the provider URL registered with the registry carries the agent's environment
 * and domain; exporting and referring through a registry reads Dubbo's version.
 */
public class RegistryProtocolListener extends NamedListener {

    /**
     * Ends with a dot because each interceptor's simple class name is appended directly.
     */
    private static final String PACKAGE = "com.rendarel.apm.plugin.dubbo.senondversion.interceptor.";

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Collections.singletonList("com/alibaba/dubbo/registry/integration/RegistryProtocol"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // register takes two URLs, so the type is listed twice to match both parameters.
        list.add(new TransformerMethod("register", Arrays.asList("com.alibaba.dubbo.common.URL", "com.alibaba.dubbo.common.URL"),
                PACKAGE + "RegistryProtocolRegisterInterceptor"));
        list.add(new TransformerMethod("export", Collections.singletonList("com.alibaba.dubbo.rpc.Invoker"),
                PACKAGE + "RegistryProtocolExportInterceptor"));
        // Class.class.getName() yields "java.lang.Class", the first parameter type of refer.
        list.add(new TransformerMethod("refer", Arrays.asList(Class.class.getName(), "com.alibaba.dubbo.common.URL"),
                PACKAGE + "RegistryProtocolReferInterceptor"));
        return list;
    }
}
