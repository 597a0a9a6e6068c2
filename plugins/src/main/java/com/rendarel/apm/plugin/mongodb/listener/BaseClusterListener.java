/*
 * Tells the agent how to instrument MongoDB's base cluster class under both of its package paths.
 * All three listed constructor signatures go to ClusterConstructorInterceptor. The class is marked
 * as having attributes and exposes the clusterId, settings and serverFactory fields. addTag
 * registers the MongoDb tag with CollectorManager.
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

public class BaseClusterListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    // Class names here use the slash-separated internal form, while parameter types below use
    // dotted names.
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/internal/connection/BaseCluster");
    set.add("com/mongodb/connection/BaseCluster");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> res = new ArrayList<TransformerMethod>();
    List<String> params;
    TransformerMethod constructor;

    // 构造函数1
    params = new ArrayList<String>();
    params.add("com.mongodb.connection.ClusterId");
    params.add("com.mongodb.connection.ClusterSettings");
    // Signatures are matched by parameter type names, so each package path of the server factory
    // needs its own entry.
    params.add("com.mongodb.internal.connection.ClusterableServerFactory");
    constructor = new TransformerMethod("constructor", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.ClusterConstructorInterceptor", true);
    res.add(constructor);

    // 构造函数2
    params = new ArrayList<String>();
    params.add("com.mongodb.connection.ClusterId");
    params.add("com.mongodb.connection.ClusterSettings");
    params.add("com.mongodb.connection.ClusterableServerFactory");
    constructor = new TransformerMethod("constructor", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.ClusterConstructorInterceptor", true);
    res.add(constructor);

    // 构造函数3
    params = new ArrayList<String>();
    params.add("com.mongodb.connection.ClusterId");
    params.add("com.mongodb.connection.ClusterSettings");
    params.add("com.mongodb.connection.ClusterableServerFactory");
    // This third signature adds a cluster listener parameter after the three shared ones.
    params.add("com.mongodb.event.ClusterListener");
    constructor = new TransformerMethod("constructor", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.ClusterConstructorInterceptor", true);
    res.add(constructor);

    return res;
  }

  @Override
  public boolean hasAttribute() {
    return true;
  }

  @Override
  public List<String> getFields() {
    return Arrays.asList("clusterId", "settings", "serverFactory");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

}
