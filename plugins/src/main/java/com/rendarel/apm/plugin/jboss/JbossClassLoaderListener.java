/*
 * Registers interest in JBoss Modules' PropertyReadAction class and asks that its run method,
 * matched with an empty parameter list, be handled by JbossClassLoaderInterceptor. It also names
 * the two fields that the interceptor reads.
 */
package com.rendarel.apm.plugin.jboss;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JbossClassLoaderListener extends NamedListener {

  @Override
  public Set<String> getClasses() {
    Set<String> classes = new HashSet<String>();
    // The class is given in the slash-separated internal JVM form, not the dotted form.
    classes.add("org/jboss/modules/PropertyReadAction");
    return classes;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> list = new ArrayList<TransformerMethod>();
    
    List<String> params = new ArrayList<String>();
    TransformerMethod invoke = new TransformerMethod("run", params,
        "com.rendarel.apm.plugin.jboss.interceptor.JbossClassLoaderInterceptor");
    list.add(invoke);

    return list;
  }
  
  public List<String> getFields() 
  {
      // The order matters: the interceptor reads index 0 as the property key and index 1 as its
      // default.
      return Arrays.asList(new String[]{"key", "defVal"});
  }

}
