package com.rendarel.apm.plugin.mariadb3;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plain statements are hooked at the public methods that call executeInternal (Connector/J 3.x).
 */
public class StatementListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/Statement");
    return sets;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
    // the methods that call executeInternal, which the other overloads call: the statement's current
    // result, which the interceptor reads, is set once executeInternal has returned
    for (String method : Arrays.asList("execute", "executeUpdate", "executeLargeUpdate")) {
      methods.add(new TransformerMethod(method, Arrays.asList("java.lang.String", int.class.getName()),
          "com.rendarel.apm.plugin.mariadb3.interceptor.StatementExecuteInterceptor"));
    }
    methods.add(new TransformerMethod("executeQuery", Arrays.asList("java.lang.String"),
        "com.rendarel.apm.plugin.mariadb3.interceptor.StatementExecuteInterceptor"));

    return methods;
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("Mysql");
  }
}
