/*
 * Marks the MongoDB driver's nested DelegateOperationExecutor class for instrumentation, under
 * both its com/mongodb/client and com/mongodb/client/internal paths. getClasses names those
 * classes. getTransformerMethod pairs four execute signatures with the same
 * OperationExecutionInterceptor class name: a read and a write signature for each of the two
 * operation packages. addTag records the MongoDb tag through CollectorManager.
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
public class DelegateOperationExecutorListener extends NamedListener {

    public Set<String> getClasses() {
        // Class names use '/' separators and '$' for the nested class, unlike the dotted parameter
        // type names in getTransformerMethod.
        Set<String> set = new HashSet<String>();
        
        set.add("com/mongodb/client/internal/MongoClientDelegate$DelegateOperationExecutor");
        set.add("com/mongodb/client/MongoClientDelegate$DelegateOperationExecutor");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Read signatures carry ReadPreference and ReadConcern. The write signatures below drop
        // ReadPreference, so they have three types instead of four.
        List<String> params = new ArrayList<String>();
        params.add("com.mongodb.operation.ReadOperation");
        params.add("com.mongodb.ReadPreference");
        params.add("com.mongodb.ReadConcern");
        params.add("com.mongodb.client.ClientSession");
        // 入口：3xx版本读操作
        TransformerMethod readExecute3xx = new TransformerMethod("execute", params,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");

        List<String> params2 = new ArrayList<String>();
        params2.add("com.mongodb.operation.WriteOperation");
        params2.add("com.mongodb.ReadConcern");
        params2.add("com.mongodb.client.ClientSession");
        // 入口：3xx版本写操作
        TransformerMethod writeExecute3xx = new TransformerMethod("execute", params2,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");

        // This is the same read signature as params, except that the operation type comes from
        // com.mongodb.internal.operation.
        List<String> params3 = new ArrayList<String>();
        params3.add("com.mongodb.internal.operation.ReadOperation");
        params3.add("com.mongodb.ReadPreference");
        params3.add("com.mongodb.ReadConcern");
        params3.add("com.mongodb.client.ClientSession");
        // 入口：4xx版本读操作
        TransformerMethod readExecute4xx = new TransformerMethod("execute", params3,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");

        List<String> params4 = new ArrayList<String>();
        params4.add("com.mongodb.internal.operation.WriteOperation");
        params4.add("com.mongodb.ReadConcern");
        params4.add("com.mongodb.client.ClientSession");
        // 入口：4xx版本写操作
        TransformerMethod writeExecute4xx = new TransformerMethod("execute", params4,
                "com.rendarel.apm.plugin.mongodb.interceptor.OperationExecutionInterceptor");
        
        // All four entries share the method name execute and the interceptor. Only their parameter
        // lists tell the overloads apart.
        list.add(readExecute3xx);
        list.add(writeExecute3xx);
        list.add(readExecute4xx);
        list.add(writeExecute4xx);
        return list;
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
