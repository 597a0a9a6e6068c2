/*
 * Traces ServiceComb calls on both sides from one interceptor, branching on Invocation.isConsumer.
 * On start, a consumer feeds the consumer collector, opens a span and writes the environment,
 * domain and trace identifiers into the invocation context. A provider feeds the provider
 * collector and opens a span from those same context keys. The span is stored in the invocation's
 * handler context under SPAN_KEY, so onError and onFinally can find it again from args[0].
 * onFinally removes the span, turns the response into a status code and an error flag for the
 * collector, and closes the span.
 */
package com.rendarel.apm.plugin.cse.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.cse.collector.consumer.CSEConsumerCollector;
import com.rendarel.apm.plugin.cse.collector.provider.CSEProviderCollector;
import com.rendarel.apm.plugin.cse.collector.provider.CSESampleFilter;

import org.apache.servicecomb.core.Endpoint;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.registry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.swagger.invocation.Response;

/**
 * ServiceComb java-chassis 2.x: a call as the consumer sends it and waits for its response
 * (InvokerUtils.innerSyncInvoke) and as the provider runs its operation (ProducerOperationHandler.doInvoke), both on
 * one thread, fed to the consumer or provider collector by the operation's qualified name and HTTP method. The
 * consumer's trace goes out in the invocation context, which ServiceComb hands to the provider (over REST as the
 * x-cse-context header that the URL plug-ins read), and the provider's span continues it.
 */
public class InvocationInterceptor implements Interceptor {

    /**
     * Key in the handler context that carries the span from onStart to onError and onFinally.
     */
    private static final String SPAN_KEY = "apm.span";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // args[0] is the Invocation in both instrumented methods, innerSyncInvoke and doInvoke.
        Invocation invocation = (Invocation) args[0];
        String name = invocation.getMicroserviceQualifiedName();
        String method = invocation.getOperationMeta().getHttpMethod();
        SpanEvent span;
        if (invocation.isConsumer()) {
            CSEConsumerCollector.onStart(name, method);
            span = TraceCollector.onStart(className, methodName, "CSE_CONSUMER");
            // The environment, domain and domain type go into the context on every consumer call,
            // even when no span was opened. This way the provider collector still receives the
            // caller's environment.
            invocation.addContext(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
            invocation.addContext(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
            invocation.addContext(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
            if (span != null) {
                invocation.addContext(Headers.TRACE_ID.getValue(), span.getTraceId());
                // The next span id is sent as SPAN_ID, which the provider branch passes into its
                // StartTraceRequest.
                invocation.addContext(Headers.SPAN_ID.getValue(), span.generateNextSpanId());
                if (span.hasSamplingPolicy()) {
                    invocation.addContext(Headers.POLICY_ID.getValue(), span.getPolicyId());
                }
                String w3CHeader = TraceCollector.getW3CHeader(span.getOtelSpan());
                if (w3CHeader != null) {
                    invocation.addContext(Headers.OTEL_HEADER.getValue(), w3CHeader);
                }
            }
            // The virtual trace id and the user flag are sent whenever they are present,
            // regardless of whether a span exists.
            if (TraceCollector.getVirtualTraceId() != null) {
                invocation.addContext(Headers.GTRACE_ID.getValue(), TraceCollector.getVirtualTraceId());
            }
            if (TraceCollector.getUserFlag() != null) {
                invocation.addContext(Headers.USER_FLAG.getValue(), TraceCollector.getUserFlag());
            }
        } else {
            CSEProviderCollector.onStart(name, method, invocation.getContext(Headers.ENV_ID.getValue()));
            String traceId = invocation.getContext(Headers.TRACE_ID.getValue());
            // GTRACE_ID is passed only when no trace id arrived: a null or empty TRACE_ID falls
            // back to it, and otherwise null goes in its place.
            StartTraceRequest request = new StartTraceRequest(className, methodName, traceId,
                    invocation.getContext(Headers.SPAN_ID.getValue()),
                    traceId == null || traceId.isEmpty() ? invocation.getContext(Headers.GTRACE_ID.getValue()) : null);
            request.setKind("CSE_PROVIDER");
            request.setSource(name);
            request.setRealSource(name);
            request.setHttpMethod(method);
            request.setSourceEventId(invocation.getContext(Headers.ENV_ID.getValue()));
            request.setDomainId(invocation.getContext(Headers.DOMAIN_ID.getValue()));
            request.setDomainType(invocation.getContext(Headers.DOMAIN_TYPE.getValue()));
            request.setPolicyId(invocation.getContext(Headers.POLICY_ID.getValue()));
            request.setSampleFilter(new CSESampleFilter());
            request.setOtelTraceParent(invocation.getContext(Headers.OTEL_HEADER.getValue()));
            span = TraceCollector.onStart(request);
            // The caller's user flag is set on this thread even when it is null, which clears any
            // value left from an earlier call on the thread.
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(invocation.getContext(Headers.USER_FLAG.getValue()));
        }
        // The span is stored only when one was opened, so onError and onFinally may read null.
        if (span != null) {
            span.addTag("url", name);
            span.addTag("method", method);
            invocation.getHandlerContext().put(SPAN_KEY, span);
        }
        return null;
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
        // Only the provider side reports thrown exceptions to its collector; the span error is
        // recorded for both sides.
        if (!((Invocation) args[0]).isConsumer()) {
            CSEProviderCollector.onThrowable(t);
        }
        TraceCollector.onError((SpanEvent) ((Invocation) args[0]).getHandlerContext().get(SPAN_KEY), t);
    }

    /**
     * The call's status is the response's; a failed response holds its exception.
     */
    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName) {
        Invocation invocation = (Invocation) args[0];
        Response response = (Response) returnVal;
        // With no response the call counts as status 500. Example: a consumer response of 404
        // gives error true, because 404 >= 400.
        int code = response == null ? 500 : response.getStatusCode();
        Object result = response == null ? null : response.getResult();
        // remove rather than get, so the span does not stay in the handler context after the call.
        SpanEvent span = (SpanEvent) invocation.getHandlerContext().remove(SPAN_KEY);
        boolean error;
        if (invocation.isConsumer()) {
            // The consumer passes the environment that the provider's instance registered with,
            // read from the endpoint.
            CSEConsumerCollector.onFinally(code, providerEnvId(invocation.getEndpoint()));
            error = code >= 400;
        } else {
            if (result instanceof Throwable) {
                CSEProviderCollector.onThrowable((Throwable) result);
            }
            // On the provider side the error flag comes from CSEProviderCollector, which receives
            // the code, the caller's environment, the operation name and whether the result is a
            // Throwable.
            error = CSEProviderCollector.onFinally(code, invocation.getContext(Headers.ENV_ID.getValue()), invocation.getMicroserviceQualifiedName(),
                    result instanceof Throwable);
        }
        if (span != null) {
            if (result instanceof Throwable) {
                // A failed response carries its exception as the result, and onError only sees
                // thrown exceptions, so that exception is recorded on the span here.
                TraceCollector.onError(span, (Throwable) result);
            }
            TraceCollector.onFinally(code, error);
        }
    }

    /**
     * The environment that the provider's instance registered with (CSEInterceptor).
     */
    private static String providerEnvId(Endpoint endpoint) {
        MicroserviceInstance instance = endpoint == null ? null : endpoint.getMicroserviceInstance();
        // Returns null when the endpoint, the instance or its properties are missing, or when the
        // instance has no ENV_ID property.
        return instance == null || instance.getProperties() == null ? null : instance.getProperties().get(Headers.ENV_ID.getValue());
    }
}
