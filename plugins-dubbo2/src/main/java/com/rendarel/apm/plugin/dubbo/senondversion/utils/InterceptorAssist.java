/*
 * Decides whether a Dubbo invoker is traced by reading its URL "side" parameter and checking the
 * enable flag of the matching consumer or provider collector.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.utils;

import com.alibaba.dubbo.rpc.Invoker;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

public class InterceptorAssist {



    /**
     * Any other or missing side value yields false, as does a matching side whose collector is
     * disabled.
     */
    public static boolean isEnable(Invoker invoker) {
        return ("consumer".equals(invoker.getUrl().getParameter("side"))&&DubboConsumerCollector.INSTANCE.isEnable())?true:
                ("provider".equals(invoker.getUrl().getParameter("side"))&&DubboProviderCollector.INSTANCE.isEnable())?true:false;
    }
}
