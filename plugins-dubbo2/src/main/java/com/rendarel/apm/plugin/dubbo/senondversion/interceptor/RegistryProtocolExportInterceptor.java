/*
 * Reads the version of the Dubbo jar that holds RegistryProtocol once for each instance created
 * and gives it to the provider collector. onStart, onError and onFinally do no work.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.registry.integration.RegistryProtocol;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

/**
 * Records the Dubbo jar version for the provider collector.
 */
public class RegistryProtocolExportInterceptor implements Interceptor
{

    public RegistryProtocolExportInterceptor()
    {
        // The version comes from the protection domain of RegistryProtocol, so it describes the
        // jar that class was loaded from.
        String jarVersion = Util.getJarVersionFromProtectionDomain(RegistryProtocol.class.getProtectionDomain());
        DubboProviderCollector.getInstance().setVersion(jarVersion);
    }

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName)
    {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName)
    {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName)
    {

    }
}
