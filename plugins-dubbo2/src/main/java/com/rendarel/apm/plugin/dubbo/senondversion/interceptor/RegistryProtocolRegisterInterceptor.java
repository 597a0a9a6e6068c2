/*
 * Before a provider URL is registered, adds the agent's env id, domain id and domain type to it as
 * parameters. It returns the argument array with that new URL in place of the original. Consumers
 * later read the env id back from the URL in MonitorFilterInvokeInterceptor. onError and onFinally
 * do no work.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.common.URL;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;

/**
 * Adds the agent's environment and domain identity to the registered provider URL.
 */
public class RegistryProtocolRegisterInterceptor implements Interceptor
{

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName)
    {
        URL registryUrl = (URL) args[0];
        URL registeredProviderUrl = (URL) args[1];

        // Dubbo's URL.addParameter returns a new URL, so the change takes effect only through the
        // returned array. An env id of 0 is replaced by the combined env name. Any other id is
        // sent as its decimal text, so 12 is sent as "12".
        registeredProviderUrl = registeredProviderUrl
                .addParameter(Headers.ENV_ID.getValue(), IdentityConfigManager.getEnvId() == 0 ? IdentityConfigManager.getCombinedEnvName() :  IdentityConfigManager.getEnvId() + "")
                .addParameter(Headers.DOMAIN_ID.getValue(), IdentityConfigManager.getDomainId())
                .addParameter(Headers.DOMAIN_TYPE.getValue(), IdentityConfigManager.getDomainType());

        return new Object[] { registryUrl, registeredProviderUrl };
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
