/*
 * Hooks the parameterless next() of the complete and streaming result classes with
 * ResultSetNextInterceptor. That interceptor appends each fetched row to the ResultSetAttribute
 * held on the result. Unlike the other listeners here, this one requests no fields and adds no
 * tag.
 */
package com.rendarel.apm.plugin.mariadb3;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubResultSetListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/client/result/CompleteResult");
    sets.add("org/mariadb/jdbc/client/result/StreamingResult");
    return sets;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
    // next
    TransformerMethod lopsmeth1 = new TransformerMethod("next", new ArrayList<String>(),
        "com.rendarel.apm.plugin.mariadb3.interceptor.ResultSetNextInterceptor");
    methods.add(lopsmeth1);

    return methods;
  }

}
