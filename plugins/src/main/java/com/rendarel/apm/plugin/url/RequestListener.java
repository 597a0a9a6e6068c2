/*
 * Marks the request classes of Tomcat, Undertow and Jetty. hasAttribute returns true and getFields
 * names asyncContext and _async, but no transformer methods are overridden, and the Url tag is
 * registered.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestListener extends NamedListener
{
    /**
     * 设置要字节码增强的类名，用于在类装载过程中的判断
     * 
     * @return 要字节码增强的类列表
     */
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/catalina/connector/Request");
        set.add("io/undertow/servlet/handlers/ServletRequestContext");
        set.add("org/eclipse/jetty/server/Request");
        return set;
    }

    /**
     * 指定要增加的属性
     */
    @Override
    public boolean hasAttribute()
    {
        return true;
    }

    /**
     * 指定要添加的属性字段
     */
    @Override
    public List<String> getFields()
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add names to it or remove
        // names from it.
        return Arrays.asList("asyncContext", "_async");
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
