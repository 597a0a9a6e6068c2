/*
 * Tags the provider URL with environment id, domain id and domain type from the identity config
 * before registration, and returns it with the registry URL as the new argument array; onFinally
 * and onError do nothing.
 */
package com.rendarel.apm.plugin.dubbo.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;

import org.apache.dubbo.common.URL;

/**
 * dubbo注册到注册中心的提供者URL增加环境与域信息
 */
public class RegistryProtocolGetUrlToRegistryInterceptor implements Interceptor
{

    @Override
    public Object[] onStart (Object obj, Object[] params, String className, String method)
    {
        // Expects the provider URL at index 0 and the registry URL at index 1; any other argument
        // type fails the cast.
        URL providerUrl = (URL) params[0];
        URL registryUrl = (URL) params[1];

        // When the env id is 0, the combined env name is sent instead; otherwise the id is sent as
        // text, so 42 becomes "42".
        providerUrl = providerUrl.addParameter(Headers.ENV_ID.getValue(),
                IdentityConfigManager.getEnvId() == 0L ? IdentityConfigManager.getCombinedEnvName() : IdentityConfigManager.getEnvId() + "")
                .addParameter(Headers.DOMAIN_ID.getValue(), IdentityConfigManager.getDomainId())
                .addParameter(Headers.DOMAIN_TYPE.getValue(), IdentityConfigManager.getDomainType());

        // Keeps the original argument order, with the tagged provider URL first.
        return new Object[]
            {providerUrl, registryUrl};
    }

    @Override
    public void onFinally (Object obj, Object[] params, Object result, String className, String method)
    {

    }

    @Override
    public void onError (Object obj, Object[] params, Throwable throwable, String className, String method)
    {

    }

}
