package com.rendarel.apm.plugin.cse.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ServiceComb java-chassis 2.x: the consumer's synchronous call (InvokerUtils.innerSyncInvoke, which the POJO and
 * RestTemplate consumers' synchronous calls go through) and the provider's operation (ProducerOperationHandler.doInvoke,
 * the end of the provider's handler chain). CSELoadListener adds the collectors' tags.
 */
public class InvocationListener extends NamedListener {

    private static final String INTERCEPTOR = "com.rendarel.apm.plugin.cse.interceptor.InvocationInterceptor";

    /**
     * Class names use slashes, while parameter types below use dots.
     */
    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Arrays.asList("org/apache/servicecomb/core/provider/consumer/InvokerUtils",
                "org/apache/servicecomb/core/handler/impl/ProducerOperationHandler"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // The parameter lists pick the overloads. Both start with Invocation, which the
        // interceptor reads as args[0].
        return Arrays.asList(
                new TransformerMethod("innerSyncInvoke", Collections.singletonList("org.apache.servicecomb.core.Invocation"), INTERCEPTOR),
                new TransformerMethod("doInvoke", Arrays.asList("org.apache.servicecomb.core.Invocation",
                        "org.apache.servicecomb.swagger.engine.SwaggerProducerOperation"), INTERCEPTOR));
    }
}
