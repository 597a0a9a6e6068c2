/*
 * Targets the com/mongodb/Mongo class and registers two execute overloads on it. One takes a
 * ReadOperation plus a ReadPreference, and the other takes only a WriteOperation. Both use the
 * OperationExecutionInterceptor class name. Neither signature includes ReadConcern or
 * ClientSession, and only the com.mongodb.operation types are used.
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
 */
public class MongoListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("com/mongodb/Mongo");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Both entries are named execute, so the two-type list here versus the one-type params2 is
        // what separates the read overload from the write overload.
        List<String> params = new ArrayList<String>();
        params.add("com.mongodb.operation.ReadOperation");
        params.add("com.mongodb.ReadPreference");
        TransformerMethod execute = new TransformerMethod("execute", params,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");
        list.add(execute);

        List<String> params2 = new ArrayList<String>();
        params2.add("com.mongodb.operation.WriteOperation");
        TransformerMethod execute2 = new TransformerMethod("execute", params2,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");
        list.add(execute2);

        return list;
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
