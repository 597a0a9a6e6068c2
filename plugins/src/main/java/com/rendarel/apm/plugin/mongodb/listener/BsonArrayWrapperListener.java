/*
 * Registers MongoDB's BsonArrayWrapper class under both package paths. No methods are intercepted;
 * only its wrappedArray field is exposed, and the class is tagged MongoDb.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BsonArrayWrapperListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/operation/BsonArrayWrapper");
    set.add("com/mongodb/internal/operation/BsonArrayWrapper");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    // The empty list means no method of this class is intercepted.
    return new ArrayList<TransformerMethod>();
  }

  @Override
  public List<String> getFields() {
    List<String> list = new ArrayList<String>();
    list.add("wrappedArray");
    return list;
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

}
