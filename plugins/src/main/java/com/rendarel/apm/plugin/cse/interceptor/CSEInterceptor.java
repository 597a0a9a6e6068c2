package com.rendarel.apm.plugin.cse.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;

import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;

/**
 * ServiceComb: the microservice instance that registers with the service center carries the
 * agent's environment (the combined environment name when it has no id) and domain in its
 * properties, as the Dubbo provider URLs do. The task's fields are microserviceInstance and
 * srClient (CSELoadListener).
 */
public class CSEInterceptor implements Interceptor {

    /**
     * Writes nothing unless the first task field is a MicroserviceInstance. The properties must be
     * set before the instance registers to be seen by consumers.
     */
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        if (target instanceof AttributeAccess) {
            Object instance = ((AttributeAccess) target).getLopsFileds()[0];
            if (instance instanceof MicroserviceInstance) {
                MicroserviceInstance microserviceInstance = (MicroserviceInstance) instance;
                // An env id of 0 means none is set, so the combined name goes out instead.
                // Consumers read this property back in InvocationInterceptor.providerEnvId.
                microserviceInstance.getProperties().put(Headers.ENV_ID.getValue(), IdentityConfigManager.getEnvId() == 0L
                        ? IdentityConfigManager.getCombinedEnvName() : String.valueOf(IdentityConfigManager.getEnvId()));
                microserviceInstance.getProperties().put(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
                microserviceInstance.getProperties().put(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
            }
        }
        return null;
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName) {
    }
}
