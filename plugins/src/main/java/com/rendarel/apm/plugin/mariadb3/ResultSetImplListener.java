/*
 * Hooks close on the driver's base Result class so sampled rows are sent when a result closes. It
 * also requests the dataSize field, which PreparedStatementInteceptor.getDataSize reads as the
 * read-row count.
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

public class ResultSetImplListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/client/result/Result");
    return sets;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
    // close
    TransformerMethod lopsmeth2 =
        new TransformerMethod("close", new ArrayList<String>(),
            "com.rendarel.apm.plugin.mariadb3.interceptor.ResultSetCloseInterceptor");
    methods.add(lopsmeth2);
    return methods;
  }

  @Override
  public boolean hasAttribute() {
    // True because ResultSetNextInterceptor and ResultSetCloseInterceptor keep a
    // ResultSetAttribute, holding a span event and sampled rows, on each result object.
    return true;
  }

  @Override
  public List<String> getFields() {
    return Arrays.asList("dataSize");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("Mysql");
  }
}
