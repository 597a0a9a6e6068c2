/*
 * Builds the set of executeProtocol signatures to instrument on MongoDB's server connection class,
 * exposes its wrapped field and tags the class MongoDb. getTransformerMethod collects entries from
 * add3xxMethods, then from add4xxMethods, then adds one for the legacy protocol in the internal
 * package. The single-argument Protocol signature goes to ProtocolExecutionInterceptor, which
 * chooses command or legacy handling on each call. The internal LegacyProtocol signature goes to
 * LegacyProtocolExecutionInterceptor.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultServerConnectionListener extends NamedListener {

  /**
   * Adds four entries. The first two take a command protocol and a session context, one for each
   * package path of the protocol. The third takes LegacyProtocol with a session context. The
   * fourth takes a single generic Protocol.
   */
  private void add3xxMethods(List<TransformerMethod> list) {
    List<String> params;
    TransformerMethod executeProtocol;
    // A new params list is built for each entry, so filling the next entry's list never changes an
    // earlier one.
    params = new ArrayList<String>();
    params.add("com.mongodb.internal.connection.CommandProtocol");
    params.add("com.mongodb.session.SessionContext");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.CommandProtocolExecutionInterceptor");
    list.add(executeProtocol);
    params = new ArrayList<String>();
    params.add("com.mongodb.connection.CommandProtocol");
    params.add("com.mongodb.session.SessionContext");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.CommandProtocolExecutionInterceptor");
    list.add(executeProtocol);
    params = new ArrayList<String>();
    params.add("com.mongodb.connection.LegacyProtocol");
    params.add("com.mongodb.session.SessionContext");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.CommandProtocolExecutionInterceptor");
    list.add(executeProtocol);
    // 通用协议，按协议类型分发
    params = new ArrayList<String>();
    // This signature does not say whether the protocol is a command or legacy one, so the routing
    // is decided at runtime from the protocol's class.
    params.add("com.mongodb.connection.Protocol");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.ProtocolExecutionInterceptor");
    list.add(executeProtocol);
  }

  /**
   * Adds one entry whose session context type is in the internal session package. Otherwise it is
   * the same as the first command entry in add3xxMethods.
   */
  private void add4xxMethods(List<TransformerMethod> list) {
    List<String> params;
    TransformerMethod executeProtocol;
    params = new ArrayList<String>();
    params.add("com.mongodb.internal.connection.CommandProtocol");
    params.add("com.mongodb.internal.session.SessionContext");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.CommandProtocolExecutionInterceptor");
    list.add(executeProtocol);
  }

  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/mongodb/internal/connection/DefaultServerConnection");
    set.add("com/mongodb/connection/DefaultServerConnection");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> list = new ArrayList<TransformerMethod>();
    add3xxMethods(list);
    add4xxMethods(list);

    List<String> params;
    TransformerMethod executeProtocol;

    // 老协议
    params = new ArrayList<String>();
    // The legacy protocol from the internal connection package takes no session context, unlike
    // the session-context entries from the two helpers.
    params.add("com.mongodb.internal.connection.LegacyProtocol");
    executeProtocol = new TransformerMethod("executeProtocol", params,
        "com.rendarel.apm.plugin.mongodb.interceptor.LegacyProtocolExecutionInterceptor");
    list.add(executeProtocol);

    return list;
  }

  @Override
  public List<String> getFields() {
    // The wrapped field is the only one exposed.
    return Arrays.asList("wrapped");
  }

  @Override
  public void addTag() {
    CollectorManager.addTag("MongoDb");
  }

}
