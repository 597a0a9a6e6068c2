/*
 * Tells the agent to instrument Jetty's HandlerWrapper so that its handle method calls
 * JettyInterceptor, and registers the Url statistics tag. getClasses names the class,
 * getTransformerMethod gives the method signatures to match, and addTag registers the tag. Each
 * call builds and returns new collections.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JettyListener extends NamedListener
{
    /**
     * 设置要字节码增强的类名，用于在类装载过程中的判断
     * 
     * @return 要字节码增强的类列表
     */
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        // Class names here use the slash-separated internal form, while the parameter types below
        // use dotted names.
        set.add("org/eclipse/jetty/server/handler/HandlerWrapper");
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
        params.add("java.lang.String");
        params.add("org.eclipse.jetty.server.Request");
        params.add("javax.servlet.http.HttpServletRequest");
        params.add("javax.servlet.http.HttpServletResponse");
        TransformerMethod invoke = new TransformerMethod("handle", params, "com.rendarel.apm.plugin.url.interceptor.JettyInterceptor");
        list.add(invoke);
        
        // A second entry with the jakarta request and response types covers Jetty on the jakarta
        // servlet API, and both entries send calls to the same interceptor. Parameter types are
        // listed in declaration order.
        List<String> params1 = new ArrayList<String>();
        params1.add("java.lang.String");
        params1.add("org.eclipse.jetty.server.Request");
        params1.add("jakarta.servlet.http.HttpServletRequest");
        params1.add("jakarta.servlet.http.HttpServletResponse");
        TransformerMethod invoke1 = new TransformerMethod("handle", params1, "com.rendarel.apm.plugin.url.interceptor.JettyInterceptor");
        list.add(invoke1);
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
