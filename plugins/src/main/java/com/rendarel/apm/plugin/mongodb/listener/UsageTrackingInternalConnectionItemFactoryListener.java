/*
 * Registers the close method of DefaultConnectionPool's nested
 * UsageTrackingInternalConnectionItemFactory, under both connection packages, with the
 * ConnectionCloseInterceptor class name. getClasses lists both nested paths. getTransformerMethod
 * returns two close signatures that differ only in the package of their single
 * UsageTrackingInternalConnection parameter. addTag records the MongoDb tag through
 * CollectorManager.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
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
public class UsageTrackingInternalConnectionItemFactoryListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        
        set.add("com/mongodb/internal/connection/DefaultConnectionPool$UsageTrackingInternalConnectionItemFactory");
        set.add("com/mongodb/connection/DefaultConnectionPool$UsageTrackingInternalConnectionItemFactory");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> res = new ArrayList<TransformerMethod>();
        
        // Each close signature takes exactly one parameter. Both entries share the method name and
        // interceptor, so the package of that parameter type is the only difference between them.
        List<String> params = new ArrayList<String>();
        params.add("com.mongodb.internal.connection.UsageTrackingInternalConnection");
        // 入口：4xx版本连接关闭
        TransformerMethod close = new TransformerMethod("close", params,
                "com.rendarel.apm.plugin.mongodb.interceptor.ConnectionCloseInterceptor");
        res.add(close);
        
        
        List<String> params2 = new ArrayList<String>();
        params2.add("com.mongodb.connection.UsageTrackingInternalConnection");
        // 入口：3xx版本连接关闭
        TransformerMethod close2 = new TransformerMethod("close", params2,
                "com.rendarel.apm.plugin.mongodb.interceptor.ConnectionCloseInterceptor");
        res.add(close2);
        
        return res;
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
