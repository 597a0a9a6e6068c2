/*
 * Targets UsageTrackingInternalConnection in both connection packages. It intercepts the
 * no-argument open method with the ConnectionOpenInterceptor class name and exposes the openedAt,
 * lastUsedAt and generation fields. Unlike the field-only listeners, this one both intercepts a
 * method and supplies fields, and addTag records the MongoDb tag.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 定义一个插桩监听器，用来收集由该入口执行进入的所有调用。
 * 实现父类的抽象方法，设定了被插桩的类和方法，并在该方法的
 * 入口（enter）和返回（exit）时加入拦截器。
 * 
 *
 */
public class UsageTrackingInternalConnectionListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        
        set.add("com/mongodb/internal/connection/UsageTrackingInternalConnection");
        set.add("com/mongodb/connection/UsageTrackingInternalConnection");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Collections.emptyList returns an immutable empty list, which describes open as taking no
        // parameters. It must not be added to.
        List<String> params = Collections.emptyList();
        // 入口：连接建立
        TransformerMethod open = new TransformerMethod("open", params,
                "com.rendarel.apm.plugin.mongodb.interceptor.ConnectionOpenInterceptor");
        list.add(open);
        return list;
    }
    
    @Override
    public List<String> getFields(){
        return Arrays.asList(new String[]{"openedAt", "lastUsedAt", "generation"});
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
