/*
 * Decides whether an invoker is traced by reading its URL's "side" parameter and checking the
 * enable flag of the matching collector.
 */
package com.rendarel.apm.plugin.dubbo.utils;

import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

import org.apache.dubbo.rpc.Invoker;

public class InterceptorAssist {

  public static boolean isEnable(Invoker<?> invoker){
    // && binds tighter than ||, so each side value is paired with its own collector; a missing or
    // other side value gives false.
    return "consumer".equals(invoker.getUrl().getParameter("side")) && DubboConsumerCollector.INSTANCE.isEnable()
            || "provider".equals(invoker.getUrl().getParameter("side"))
            && DubboProviderCollector.INSTANCE.isEnable();
  }
}
