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
 * Plain statements are hooked only at executeInternal, not at each public execute method.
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
    // executeInternal
    TransformerMethod lopsmeth1 =
        new TransformerMethod("executeInternal", Arrays.asList("java.lang.String",int.class.getName()),
            "com.rendarel.apm.plugin.mariadb3.interceptor.StatementExecuteInterceptor");
    methods.add(lopsmeth1);

    return methods;
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("Mysql");
  }
}
