/*
 * Instruments MongoDB's connection pool class under both package paths. The get method taking a
 * long and a TimeUnit goes to GetConnectionInterceptor, and the pool's constructor goes to
 * DefaultConnectionPoolConInterceptor. Five fields are exposed: serverId, settings, pool,
 * generation and stateAndGeneration.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultConnectionPoolListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/internal/connection/DefaultConnectionPool");
    set.add("com/mongodb/connection/DefaultConnectionPool");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> list = new ArrayList<TransformerMethod>();

    List<String> params;
    TransformerMethod get;
    TransformerMethod constructor;

    // 获取连接
    params = new ArrayList<String>();
    // long.class.getName() gives the primitive name "long", which is how the first parameter of
    // get(long, TimeUnit) is named.
    params.add(long.class.getName());
    params.add("java.util.concurrent.TimeUnit");
    get = new TransformerMethod("get", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.GetConnectionInterceptor");

    // 构造函数
    constructor = new TransformerMethod("constructor", null,
        "com.rendarel.apm.plugin.mongodb.interceptor.DefaultConnectionPoolConInterceptor", true);

    list.add(get);
    list.add(constructor);

    return list;
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

  @Override
  public List<String> getFields() {
    return Arrays.asList("serverId", "settings", "pool", "generation", "stateAndGeneration");
  }

}
