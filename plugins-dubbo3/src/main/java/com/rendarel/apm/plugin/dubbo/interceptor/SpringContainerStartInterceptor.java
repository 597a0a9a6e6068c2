/*
 * Adds the agent's environment id, domain id and domain type as parameters to the provider URL in
 * the intercepted call's second argument, then returns both URLs. The error and finally hooks do
 * nothing.
 */
package com.rendarel.apm.plugin.dubbo.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;

import org.apache.dubbo.common.URL;

public class SpringContainerStartInterceptor implements Interceptor
{

    @Override
    public Object[] onStart(Object thiz, Object[] allArguments, String agentClassName, String agentMethodName)
    {
        URL registryURL = (URL) allArguments[0];
        URL registeredProviderURL = (URL) allArguments[1];
        // Dubbo URLs are immutable and addParameter returns a new URL, so the chained result must
        // be reassigned or the added parameters would be lost.
        registeredProviderURL = registeredProviderURL
                .addParameter(Headers.ENV_ID.getValue(), IdentityConfigManager.getEnvId())
                .addParameter(Headers.DOMAIN_ID.getValue(), IdentityConfigManager.getDomainId())
                .addParameter(Headers.DOMAIN_TYPE.getValue(), IdentityConfigManager.getDomainType());

        // Keeps the original argument order, with the registry URL unchanged in the first slot.
        return new Object[]{registryURL, registeredProviderURL};
    }

    @Override
    public void onError(Object thiz, Object[] allArguments, Throwable t, String agentClassName, String agentMethodName)
    {

    }

    @Override
    public void onFinally(Object thiz, Object[] allArguments, Object ret, String agentClassName, String agentMethodName)
    {

    }
}
