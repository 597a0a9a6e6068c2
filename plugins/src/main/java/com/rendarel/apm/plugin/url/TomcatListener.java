/*
 * Sends Tomcat's StandardHostValve.invoke(Request, Response) to TomcatInterceptor and registers
 * both the Url and Tomcat tags. Unlike the other listeners shown, addTag also calls
 * TomcatCollector.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.plugin.tomcat.collector.TomcatCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 基于 Servlet 的URL统计
 */
public class TomcatListener extends NamedListener
{
    /**
     * 设置要字节码增强的类名，用于在类装载过程中的判断
     * 
     * @return 要字节码增强的类列表
     */
    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/catalina/core/StandardHostValve");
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
        // Types are given by fully qualified dotted name, in the order invoke declares them.
        params.add("org.apache.catalina.connector.Request");
        params.add("org.apache.catalina.connector.Response");
        TransformerMethod invoke = new TransformerMethod("invoke", params,
                "com.rendarel.apm.plugin.url.interceptor.TomcatInterceptor");
        list.add(invoke);
        
        return list;
    }

    /**
     * 添加要统计的标签
     */
    @Override
    public void addTag()
    {
        CollectorManager.addTag("Url");
        CollectorManager.addTag("Tomcat");
        // The returned instance is discarded, so this call matters only for what getInstance does
        // when it is reached. It runs alongside the tag registration.
        TomcatCollector.getInstance();
    }
}
