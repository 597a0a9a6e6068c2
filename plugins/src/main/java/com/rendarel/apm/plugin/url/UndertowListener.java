/*
 * Sends Undertow's ServletInitialHandler.dispatchRequest to UndertowInterceptor and registers the
 * Url tag. The two listed signatures differ only in the DispatcherType parameter, javax in one and
 * jakarta in the other, so the same interceptor is named for Undertow on either servlet API.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UndertowListener extends NamedListener
{
    /**
     * 设置要字节码增强的类名，用于在类装载过程中的判断
     * 
     * @return 要字节码增强的类列表
     */
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        // ServletRequestContext, which is a parameter type below, also appears among the classes
        // RequestListener lists.
        set.add("io/undertow/servlet/handlers/ServletInitialHandler");
        return set;
    }

    /**
     * 设置要字节码增强的类及其方法、参数，用于字节码增强
     * 
     * @return 要字节码增强的类及其方法、参数列表
     */
    @Override
    public List<TransformerMethod> getTransformerMethod()
    {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // 定义要被字节码增强的类及其方法和参数
        List<String> params = new ArrayList<String>();
        params.add("io.undertow.server.HttpServerExchange");
        params.add("io.undertow.servlet.handlers.ServletRequestContext");
        params.add("io.undertow.servlet.handlers.ServletChain");
        params.add("javax.servlet.DispatcherType");

        TransformerMethod invoke = new TransformerMethod("dispatchRequest", params,
                "com.rendarel.apm.plugin.url.interceptor.UndertowInterceptor");
        list.add(invoke);
        
        // The first three parameter types are Undertow's own classes and are the same in both
        // entries. Only the fourth changes, from javax.servlet.DispatcherType to
        // jakarta.servlet.DispatcherType.
        List<String> params2 = new ArrayList<String>();
        params2.add("io.undertow.server.HttpServerExchange");
        params2.add("io.undertow.servlet.handlers.ServletRequestContext");
        params2.add("io.undertow.servlet.handlers.ServletChain");
        params2.add("jakarta.servlet.DispatcherType");

        TransformerMethod invoke2 = new TransformerMethod("dispatchRequest", params2,
                "com.rendarel.apm.plugin.url.interceptor.UndertowInterceptor");
        list.add(invoke2);
        return list;
    }

    /**
     * 添加要统计的标签
     */
    @Override
    public void addTag()
    {
        CollectorManager.addTag("Url");
    }

}
