/*
 * Hooks the MariaDB connection class, named in slash-separated internal form. Its constructor runs
 * MysqlConnectionInterceptor, which reads the requested conf field and stores a target id as the
 * object's attribute. Its close runs MysqlConnectionCloseInterceptor, which reads that id back.
 */
package com.rendarel.apm.plugin.mariadb3;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MysqlConnectionListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/Connection");
    return sets;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
    // constructor
    TransformerMethod lopsmeth1 =
        new TransformerMethod("constructor", null,
            "com.rendarel.apm.plugin.mariadb3.interceptor.MysqlConnectionInterceptor", true);
    methods.add(lopsmeth1);
    // close
    TransformerMethod lopsmeth2 = new TransformerMethod("close", new ArrayList<String>(),
        "com.rendarel.apm.plugin.mariadb3.interceptor.MysqlConnectionCloseInterceptor");
    methods.add(lopsmeth2);
    return methods;
  }

  /**
   * Must stay true, because both interceptors set and get the connection id through the per-object
   * attribute.
   */
  public boolean hasAttribute() {
    return true;
  }

  @Override
  public List<String> getFields() {
    return Arrays.asList("conf");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("Mysql");
  }
}
