/*
 * Hooks both the client-side and server-side prepared statement classes. The parameterless
 * execute, executeQuery and executeUpdate all run PreparedStatementExecuteInterceptor. That
 * interceptor reads the two requested fields: the bound parameters and the SQL text.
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

public class PrepareStatementListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/ClientPreparedStatement");
    sets.add("org/mariadb/jdbc/ServerPreparedStatement");
    return sets;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    // The three execute forms share one interceptor because each reports the same SQL, row counts
    // and errors.
    List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
    // execute
    TransformerMethod lopsmeth1 =
        new TransformerMethod("execute", new ArrayList<String>(),
            "com.rendarel.apm.plugin.mariadb3.interceptor.PreparedStatementExecuteInterceptor");
    methods.add(lopsmeth1);
    // executeQuery
    TransformerMethod lopsmeth2 = new TransformerMethod("executeQuery", new ArrayList<String>(),
        "com.rendarel.apm.plugin.mariadb3.interceptor.PreparedStatementExecuteInterceptor");
    methods.add(lopsmeth2);
    // executeUpdate
    TransformerMethod lopsmeth3 = new TransformerMethod("executeUpdate", new ArrayList<String>(),
        "com.rendarel.apm.plugin.mariadb3.interceptor.PreparedStatementExecuteInterceptor");
    methods.add(lopsmeth3);

    return methods;
  }

  @Override
  public List<String> getFields() {
    // Order matters: the interceptor reads fields[0] as Parameters and fields[1] as the SQL
    // string, so swapping these breaks both.
    return Arrays.asList("parameters", "sql");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("Mysql");
  }
}
