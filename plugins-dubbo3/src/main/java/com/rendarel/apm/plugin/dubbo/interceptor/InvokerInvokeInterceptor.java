/*
 * Records each Apache Dubbo call at the invoker, choosing consumer or provider handling from the
 * URL's "side" parameter. onStart starts that side's collector and a span: the consumer writes
 * identity and trace headers into the attachments, and the provider starts its span from them. It
 * then stores a FutureStatsAccessor in the invocation's attributes under STATS_KEY. onError and
 * onFinally read it back from args[0]; onFinally also removes it, decides whether the call failed,
 * reports the response and finishes the span.
 */
package com.rendarel.apm.plugin.dubbo.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.collector.api.FutureStatsAccessor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.filter.DubboProviderSampleFilter;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;
import com.rendarel.apm.plugin.dubbo.utils.InterceptorAssist;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.support.RpcUtils;

/**
 * Apache Dubbo: a call as the consumer's invoker sends it and as the provider's invoker runs it (the
 * target is the invoker), fed to the consumer or provider collector of the invoker URL's side, as
 * Alibaba Dubbo's MonitorFilterInvokeInterceptor does. The consumer's trace goes out in the
 * invocation's attachments and the provider's span continues it; the call's stats ride on the
 * invocation's attributes from onStart to onFinally.
 */
public class InvokerInvokeInterceptor implements Interceptor {

    /**
     * stats(args) ignores any value under this key that is not a FutureStatsAccessor.
     */
    private static final String STATS_KEY = "apm.stats";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        Invoker<?> invoker = (Invoker<?>) target;
        Invocation invocation = (Invocation) args[0];
        // Nothing is stored when the invoker is disabled, so onError and onFinally find no stats
        // and do nothing.
        if (!InterceptorAssist.isEnable(invoker)) {
            return null;
        }
        URL url = invoker.getUrl();
        // A blank group or version is left out of the key, so "a.Api" with version "1.0" and no
        // group gives "a.Api:1.0".
        String serviceName = DubboCollectorUtil.buildServiceKey(invoker.getInterface().getName(),
                url.getParameter("group"), url.getParameter("version"));
        String method = RpcUtils.getMethodName(invocation);
        String source = DubboCollectorUtil.buildSourceKey(serviceName, method);
        SpanEvent span;
        if (isConsumer(invoker)) {
            DubboConsumerCollector.onStart(serviceName, method);
            span = TraceCollector.onStart(className, methodName, "DUBBO_CONSUMER");
            // Identity attachments go out even without a span, so the provider still learns the
            // caller's environment and domain.
            invocation.setAttachment(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
            invocation.setAttachment(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
            invocation.setAttachment(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
            if (span != null) {
                invocation.setAttachment(Headers.TRACE_ID.getValue(), span.getTraceId());
                // The provider reads this new id from the SPAN_ID attachment as the parent span id
                // of its request.
                invocation.setAttachment(Headers.SPAN_ID.getValue(), span.generateNextSpanId());
                if (span.hasSamplingPolicy()) {
                    invocation.setAttachment(Headers.POLICY_ID.getValue(), span.getPolicyId());
                }
                String w3CHeader = TraceCollector.getW3CHeader(span.getOtelSpan());
                if (w3CHeader != null) {
                    invocation.setAttachment(Headers.OTEL_HEADER.getValue(), w3CHeader);
                }
            }
            if (TraceCollector.getVirtualTraceId() != null) {
                invocation.setAttachment(Headers.GTRACE_ID.getValue(), TraceCollector.getVirtualTraceId());
            }
            if (TraceCollector.getUserFlag() != null) {
                invocation.setAttachment(Headers.USER_FLAG.getValue(), TraceCollector.getUserFlag());
            }
        } else {
            DubboProviderCollector.onStart(serviceName, method);
            String traceId = invocation.getAttachment(Headers.TRACE_ID.getValue());
            // The virtual trace id is used only when no trace id came: with trace id "t1" the
            // fifth argument is null, and with none it is the GTRACE_ID attachment.
            StartTraceRequest request = new StartTraceRequest(className, methodName, traceId,
                    invocation.getAttachment(Headers.SPAN_ID.getValue()),
                    traceId == null || traceId.isEmpty() ? invocation.getAttachment(Headers.GTRACE_ID.getValue()) : null);
            request.setKind("DUBBO_PROVIDER");
            request.setSource(source);
            request.setRealSource(source);
            request.setSourceEventId(invocation.getAttachment(Headers.ENV_ID.getValue()));
            request.setDomainId(invocation.getAttachment(Headers.DOMAIN_ID.getValue()));
            request.setDomainType(invocation.getAttachment(Headers.DOMAIN_TYPE.getValue()));
            request.setPolicyId(invocation.getAttachment(Headers.POLICY_ID.getValue()));
            // The sample filter may leave the call without a span, yet the call is still counted
            // below.
            request.setSampleFilter(new DubboProviderSampleFilter());
            request.setOtelTraceParent(invocation.getAttachment(Headers.OTEL_HEADER.getValue()));
            span = TraceCollector.onStart(request);
            // Set even when the attachment is missing, so a value left on a reused thread by an
            // earlier call is replaced with null.
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(invocation.getAttachment(Headers.USER_FLAG.getValue()));
        }
        FutureStatsAccessor stats = new FutureStatsAccessor();
        stats.setServiceName(serviceName);
        stats.setMethod(method);
        // The nanoTime start is handed to the collectors in onError and onFinally.
        stats.setStartTime(System.nanoTime());
        if (span != null) {
            span.addTag("url", source);
            span.addTag("serviceUniqueName", serviceName);
            span.addTag("method", method);
            span.addTag("side", url.getParameter("side"));
            span.addTag("protocol", url.getProtocol());
            span.addTag("application", url.getParameter("application"));
            span.addTag("oneway", String.valueOf(RpcUtils.isOneway(url, invocation)));
            span.setAsync(RpcUtils.isAsync(url, invocation));
            stats.setSpanEvent(span);
        }
        // Stored whether or not a span exists, so every enabled call reaches the collectors.
        invocation.put(STATS_KEY, stats);
        return null;
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
        // onError only marks and reports the failure; the span is finished in onFinally.
        FutureStatsAccessor stats = stats(args);
        if (stats != null) {
            doError(stats, (Invoker<?>) target, (Invocation) args[0], t);
        }
    }

    /**
     * A failure that Dubbo hands back in the result, not thrown, is an error too. A call without a span (a
     * consumer outside a trace, a provider call not sampled) is counted all the same.
     */
    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName) {
        FutureStatsAccessor stats = stats(args);
        if (stats == null) {
            return;
        }
        ((Invocation) args[0]).put(STATS_KEY, null);
        Invoker<?> invoker = (Invoker<?>) target;
        Result result = (Result) returnVal;
        SpanEvent span = stats.getSpanEvent();
        // without a span, a call that threw (onError counted it) has no result
        boolean failed = span != null ? span.getHasError() : result == null;
        // The !failed guard keeps a call already marked by onError from being reported twice; an
        // exception carried in a normally returned result is reported here instead.
        if (!failed && result != null && result.hasException()) {
            doError(stats, invoker, (Invocation) args[0], result.getException());
            failed = true;
        }
        String traceId = span == null ? null : span.getTraceId();
        // The collector gets the success flag, the trace id (null without a span) and the remote
        // environment.
        if (isConsumer(invoker)) {
            DubboConsumerCollector.onResponse(stats.getStartTime(), traceId, stats.getServiceName(),
                    stats.getMethod(), remoteEnvId(invoker, (Invocation) args[0]), !failed);
        } else {
            DubboProviderCollector.onResponse(stats.getStartTime(), traceId, stats.getServiceName(),
                    stats.getMethod(), remoteEnvId(invoker, (Invocation) args[0]), !failed);
        }
        if (span == null) {
            return;
        }
        // On failure, doError has already set code 500.
        if (!failed) {
            span.setCode(200);
        }
        // The provider passes the status and error flag when closing the span it started from a
        // StartTraceRequest; the consumer uses the plain call.
        if (isConsumer(invoker)) {
            TraceCollector.onFinally();
        } else {
            TraceCollector.onFinally(failed ? 500 : 200, failed);
        }
    }

    /**
     * Marks the span, when there is one, with the error and code 500, and sends the throwable to
     * the collector of the invoker's side.
     */
    private void doError(FutureStatsAccessor stats, Invoker<?> invoker, Invocation invocation, Throwable t) {
        SpanEvent span = stats.getSpanEvent();
        String traceId = null;
        if (span != null) {
            span.setHasError(Boolean.TRUE);
            span.setCode(500);
            traceId = span.getTraceId();
        }
        if (isConsumer(invoker)) {
            DubboConsumerCollector.onError(t, stats.getStartTime(), traceId, stats.getServiceName(),
                    stats.getMethod(), remoteEnvId(invoker, invocation));
        } else {
            DubboProviderCollector.onError(t, stats.getStartTime(), traceId, stats.getServiceName(),
                    stats.getMethod(), remoteEnvId(invoker, invocation));
        }
    }

    private static FutureStatsAccessor stats(Object[] args) {
        Object stats = ((Invocation) args[0]).get(STATS_KEY);
        return stats instanceof FutureStatsAccessor ? (FutureStatsAccessor) stats : null;
    }

    private static boolean isConsumer(Invoker<?> invoker) {
        // Only "consumer" selects the consumer path; a missing or other side value is handled as
        // provider.
        return "consumer".equals(invoker.getUrl().getParameter("side"));
    }

    /**
     * The consumer reads the provider's environment from the URL that the provider registered, the
     * provider reads the consumer's from the attachments.
     */
    private static String remoteEnvId(Invoker<?> invoker, Invocation invocation) {
        return isConsumer(invoker) ? invoker.getUrl().getParameter(Headers.ENV_ID.getValue())
                : invocation.getAttachment(Headers.ENV_ID.getValue());
    }
}
