/*
 * Handles the generic executeProtocol hook by routing each event on the protocol's class name.
 * Exactly CommandProtocol goes to the command-protocol workers, and any other class goes to the
 * legacy-protocol workers. onStart, onError and onFinally repeat the same test on args[0], so the
 * three events of one call reach the same handler and its start and finally stay paired. Each hook
 * runs only while the MongoDB collector is enabled. Any exception from routing or handling is
 * logged and swallowed, so the intercepted call goes on.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;

/**
 * 协议统一执行器，按协议类型分发到command协议或老协议的处理
 */
public class ProtocolExecutionInterceptor implements Interceptor {

  /**
   * This is compared with getSimpleName() by equals. A class with a longer name, such as
   * CommandProtocolImpl, does not match and is treated as legacy.
   */
  private static final String COMMAND_PROTOCOL_NAME = "CommandProtocol";

  @Override
  public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        String protocolName = args[0].getClass().getSimpleName();
        if (protocolName.equals(COMMAND_PROTOCOL_NAME)) {
          CommandProtocolExecutionInterceptor
              .commandProtocolOnStart(target, args, className, methodName);
        } else {
          LegacyProtocolExecutionInterceptor
              .legacyProtocolOnStart(target, args, className, methodName);
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    // An empty array is returned on every path, whether disabled, handled or failed.
    return new Object[0];
  }

  @Override
  public void onError(Object target, Object[] args, Throwable throwable, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        String protocolName = args[0].getClass().getSimpleName();
        if (protocolName.equals(COMMAND_PROTOCOL_NAME)) {
          CommandProtocolExecutionInterceptor
              .commandProtocolOnError(target, args, throwable, className, methodName);
        } else {
          LegacyProtocolExecutionInterceptor
              .legacyProtocolOnError(target, args, throwable, className, methodName);
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

  @Override
  public void onFinally(Object target, Object[] args, Object ret, String className,
      String methodName) {
    try {
      if (MongoDbCollector.INSTANCE.isEnable()) {
        String protocolName = args[0].getClass().getSimpleName();
        if (protocolName.equals(COMMAND_PROTOCOL_NAME)) {
          CommandProtocolExecutionInterceptor
              .commandProtocolOnFinally(target, args, ret, className, methodName);
        } else {
          LegacyProtocolExecutionInterceptor
              .legacyProtocolOnFinally(target, args, ret, className, methodName);
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }

}
