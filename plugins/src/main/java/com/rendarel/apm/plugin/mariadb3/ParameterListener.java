/*
 * Requests the value field of the driver's codec Parameter class. When a parameter exposes its
 * fields, getValue in PreparedStatementExecuteInterceptor prints index 0.
 */
package com.rendarel.apm.plugin.mariadb3;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParameterListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> sets = new HashSet<String>();
    sets.add("org/mariadb/jdbc/codec/Parameter");
    return sets;
  }

  @Override
  public List<String> getFields() {
    return Arrays.asList("value");
  }
}
