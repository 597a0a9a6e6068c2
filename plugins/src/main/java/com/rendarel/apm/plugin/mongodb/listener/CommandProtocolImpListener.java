/*
 * Registers the command protocol classes under three names: the implementation under both package
 * paths and the protocol type itself. No methods are intercepted; the namespace and command fields
 * are exposed and the classes are tagged MongoDb.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommandProtocolImpListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/internal/connection/CommandProtocolImpl");
    set.add("com/mongodb/connection/CommandProtocolImpl");
    set.add("com/mongodb/connection/CommandProtocol");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    // Collections.emptyList() is immutable, so no caller can add methods to it.
    return Collections.emptyList();
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

  @Override
  public List<String> getFields() {
    List<String> res = new ArrayList<String>();
    res.add("namespace");
    res.add("command");
    return res;
  }

}
