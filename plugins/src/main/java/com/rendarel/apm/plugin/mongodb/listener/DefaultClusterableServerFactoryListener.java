/*
 * Registers the server factory class under both package paths so that its connectionPoolSettings
 * field is exposed as an attribute. hasAttribute returns true to mark this. No methods are
 * intercepted, and the MongoDb tag is added.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultClusterableServerFactoryListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/internal/connection/DefaultClusterableServerFactory");
    set.add("com/mongodb/connection/DefaultClusterableServerFactory");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    return Collections.emptyList();
  }

  @Override
  public boolean hasAttribute() {
    return true;
  }

  @Override
  public List<String> getFields() {
    // Arrays.asList gives a fixed-size list holding the one field name.
    return Arrays.asList("connectionPoolSettings");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

}
