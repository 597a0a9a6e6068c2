/*
 * Traces and times each Dubbo invocation on both the consumer and the provider side. onStart reads
 * the invoker's URL and the invocation and starts a span. On the consumer side it writes trace and
 * identity headers into the invocation attachments, and on the provider side it continues the
 * trace from those attachments. It then stores a FutureStatsAccessor on the invocation holding the
 * service key, method, start time and span. onError and onFinally read that accessor back to
 * report errors and response statistics to the side's collector and to close the trace, so they do
 * nothing for an invocation that onStart did not handle.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.FutureStatsAccessor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.dubbo.collector.common.TransformAccessRequest;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.filter.DubboProviderSampleFilter;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;
import com.rendarel.apm.plugin.dubbo.senondversion.utils.InterceptorAssist;

import java.util.Arrays;

public class MonitorFilterInvokeInterceptor implements Interceptor
{

    /**
     * Kind given to the trace when the URL's "side" is "consumer".
     */
    public static final String CONSUMER_TAG = "DUBBO_CONSUMER";

    /**
     * Kind given to the trace for every other side value, including a missing one.
     */
    public static final String PROVIDER_TAG = "DUBBO_PROVIDER";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName)
    {
        // The first two arguments are expected to be the Dubbo Invoker and Invocation; other types
        // fail these casts.
        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];

        // The same enable check guards onError and onFinally, so an invoker rejected here is
        // skipped through the whole call.
        if (InterceptorAssist.isEnable(invoker))
        {
            String side = invoker.getUrl().getParameter("side");
            String interfaceName = invoker.getInterface().getName();
            String group = invoker.getUrl().getParameter("group");
            String version = invoker.getUrl().getParameter("version");
            String serviceUniqueName = DubboCollectorUtil.buildServiceKey(interfaceName, group, version);
            String method = RpcUtils.getMethodName(invocation);
            String protocol = invoker.getUrl().getProtocol();
            String application = invoker.getUrl().getParameter("application");

            // Any side other than "consumer" counts as provider, matching the branch below.
            String apmServiceType = "consumer".equals(invoker.getUrl().getParameter(
                            "side")) ? CONSUMER_TAG : PROVIDER_TAG;
            String apmSource = DubboCollectorUtil.buildSourceKey(serviceUniqueName, method);

            SpanEvent apmSpanEvent;
            if ("consumer".equals(invoker.getUrl().getParameter("side")))
            {
                apmSpanEvent = this
                        .processConsumer(className, methodName, invocation, serviceUniqueName, method, apmServiceType, apmSource);
            } else
            {
                apmSpanEvent = this
                        .processProvider(className, methodName, invocation, serviceUniqueName, method, apmServiceType, apmSource);
            }

            // The accessor is attached even when no span was started, so untraced calls still get
            // response statistics in onFinally.
            this.transformAccess(invoker, invocation,
                    new TransformAccessRequest(side, serviceUniqueName, method, protocol, application,
                            apmSpanEvent));
        }

        return null;
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName)
    {
        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];
        // Only invocations that carry the stats attached in onStart are handled, with a span event
        // or without.
        if (InterceptorAssist.isEnable(invoker) && invocation instanceof TransformAccess)
        {
            TransformAccess transformAccess = (TransformAccess) invocation;
            // This accessor is the one transformAccess stored in onStart; null means onStart did
            // not attach one.
            FutureStatsAccessor futureStatsAccessor = (FutureStatsAccessor) transformAccess.getLopsAttribute();
            if (futureStatsAccessor != null)
            {
                this.doError(futureStatsAccessor, invoker, invocation, throwable);
            }
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName)
    {
        Result result = (Result) returnVal;

        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];
        if (InterceptorAssist.isEnable(invoker) && invocation instanceof TransformAccess)
        {
            TransformAccess transformAccess = (TransformAccess) invocation;
            FutureStatsAccessor futureStatsAccessor = (FutureStatsAccessor) transformAccess.getLopsAttribute();
            if (futureStatsAccessor != null)
            {
                SpanEvent apmSpanEvent = futureStatsAccessor.getSpanEvent();
                // Without a span event, a call that threw (onError counted it) has no result.
                boolean failed = apmSpanEvent != null ? apmSpanEvent.getHasError() : result == null;
                // Dubbo can return an exception inside the Result instead of throwing it, and this
                // reports that case. A failure already recorded skips this check, so an error
                // counted in onError is not reported twice.
                if (!failed && result.hasException())
                {
                    doError(futureStatsAccessor, invoker, invocation, result.getException());
                    failed = true;
                }
                // A consumer reads the provider's env id from the provider URL, where
                // RegistryProtocolRegisterInterceptor adds it at registration. A provider reads
                // the caller's env id from the attachment that processConsumer writes.
                String apmRemoteEnvId = "consumer".equals(invoker.getUrl().getParameter("side")) ?
                        invoker.getUrl().getParameter(Headers.ENV_ID.getValue()) :
                        invocation.getAttachment(Headers.ENV_ID.getValue());
                if (apmSpanEvent == null)
                {
                    // response statistics are still recorded for calls that were not traced
                    if ("consumer".equals(invoker.getUrl().getParameter("side")))
                    {
                        DubboConsumerCollector.onResponse(futureStatsAccessor.getStartTime(), null,
                                futureStatsAccessor.getServiceName(), futureStatsAccessor.getMethod(), apmRemoteEnvId, !failed);
                    } else
                    {
                        DubboProviderCollector.onResponse(futureStatsAccessor.getStartTime(), null,
                                futureStatsAccessor.getServiceName(), futureStatsAccessor.getMethod(), apmRemoteEnvId, !failed);
                    }
                    return;
                }

                String apmTraceId = apmSpanEvent.getTraceId();

                if (apmSpanEvent.isAsync())
                {
                    // Elapsed wall time since the span start is tagged in milliseconds; a span
                    // started at 1000 and finished at 1350 is tagged "350".
                    apmSpanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(System.currentTimeMillis() - apmSpanEvent.getStartTime()));
                }
                if (!apmSpanEvent.getHasError())
                {
                    // An error recorded by doError keeps its 500 code; only a call without an
                    // error gets 200.
                    apmSpanEvent.setCode(200);
                }

                if ("consumer".equals(invoker.getUrl().getParameter("side")))
                {
                    DubboConsumerCollector.onResponse(futureStatsAccessor.getStartTime(), apmTraceId, futureStatsAccessor.getServiceName(),
                            futureStatsAccessor.getMethod(), apmRemoteEnvId, !apmSpanEvent.getHasError());
                    // The consumer trace is closed without a status. The provider branch below
                    // passes a code and an error flag.
                    TraceCollector.onFinally();
                } else
                {
                    DubboProviderCollector.onResponse(futureStatsAccessor.getStartTime(), apmTraceId, futureStatsAccessor.getServiceName(),
                            futureStatsAccessor.getMethod(), apmRemoteEnvId, !apmSpanEvent.getHasError());
                    // String.valueOf gives "null" for a null value, so a null value is tagged as
                    // "null"; the null check below skips only a call that threw and has no result.
                    String apmResult = result == null ? null : String.valueOf(result.getValue());

                    if (apmResult != null && apmResult.length() > 0)
                    {
                        // Only a non-empty result string is tagged, passed with the provider
                        // collector's configured invocation length.
                        apmSpanEvent.addTag("result", apmResult, DubboProviderCollector.INSTANCE.getInvocationLength());
                    }
                    // A missing result or one carrying an exception closes the trace as 500 with
                    // the error flag set, otherwise as 200.
                    TraceCollector.onFinally(result == null || result.hasException() ? 500 : 200,
                            result == null || result.hasException());
                }

            }
        }
    }

    /**
     * Builds the per-invocation state that onError and onFinally read back. The invocation is cast
     * to TransformAccess without the instanceof check those methods make. The start time is taken
     * with System.nanoTime, unlike the span's own start time, which is compared against
     * System.currentTimeMillis for the async tag.
     */
    private void transformAccess(Invoker invoker, Invocation invocation, TransformAccessRequest transformAccessRequest)
    {
        TransformAccess transformAccess = (TransformAccess) invocation;
        FutureStatsAccessor futureStatsAccessor = new FutureStatsAccessor();
        transformAccess.setLopsAttribute(futureStatsAccessor);
        futureStatsAccessor.setServiceName(transformAccessRequest.getServiceUniqueName());
        futureStatsAccessor.setMethod(transformAccessRequest.getMethod());
        futureStatsAccessor.setStartTime(System.nanoTime());
        // The descriptive tags, the async flag and the oneway tag are added only when a span
        // exists, and only then is the span linked to the accessor.
        if (transformAccessRequest.getApmSpanEvent() != null)
        {
            transformAccessRequest.getApmSpanEvent()
                    .addTag("serviceUniqueName", transformAccessRequest.getServiceUniqueName());
            transformAccessRequest.getApmSpanEvent().addTag("method", transformAccessRequest.getMethod());
            transformAccessRequest.getApmSpanEvent().addTag("side", transformAccessRequest.getSide());
            transformAccessRequest.getApmSpanEvent().addTag("protocol", transformAccessRequest.getProtocol());
            transformAccessRequest.getApmSpanEvent().addTag("application", transformAccessRequest.getApplication());

            // This flag decides in onFinally whether the asyncTimeUsed tag is added.
            if (RpcUtils.isAsync(invoker.getUrl(), invocation))
            {
                transformAccessRequest.getApmSpanEvent().setAsync(true);
            } else
            {
                transformAccessRequest.getApmSpanEvent().setAsync(false);
            }

            if (RpcUtils.isOneway(invoker.getUrl(), invocation))
            {
                transformAccessRequest.getApmSpanEvent().addTag("oneway", "true");
            } else
            {
                transformAccessRequest.getApmSpanEvent().addTag("oneway", "false");
            }
            futureStatsAccessor.setSpanEvent(transformAccessRequest.getApmSpanEvent());
        }
    }

    /**
     * Continues on the provider side the trace described by the attachments that processConsumer
     * writes on the calling side. It starts a span through TraceCollector with the provider sample
     * filter and returns the span, or null when no span was started.
     */
    private SpanEvent processProvider(String className, String methodName, Invocation invocation,
            String serviceUniqueName, String method, String apmServiceType, String apmSource)
    {
        String apmDomainId = invocation.getAttachment(Headers.DOMAIN_ID.getValue());
        String apmDomainType = invocation.getAttachment(Headers.DOMAIN_TYPE.getValue());
        String apmTraceId = invocation.getAttachment(Headers.TRACE_ID.getValue());
        String apmSpanId = invocation.getAttachment(Headers.SPAN_ID.getValue());
        String apmEnvId = invocation.getAttachment(Headers.ENV_ID.getValue());
        String apmGTraceId = null;
        // The global trace id is read only when no trace id arrived, so a traced caller's trace id
        // always takes precedence.
        if (StringUtils.isBlank(apmTraceId))
        {
            // no trace id was passed, fall back to the global trace id
            apmGTraceId = invocation.getAttachment(Headers.GTRACE_ID.getValue());
        }
        String userFlag = invocation.getAttachment(Headers.USER_FLAG.getValue());
        String policyId = invocation.getAttachment(Headers.POLICY_ID.getValue());

        String w3CHeader = invocation.getAttachment(Headers.OTEL_HEADER.getValue());

        DubboProviderCollector.onStart(serviceUniqueName, method);

        StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, apmTraceId, apmSpanId, apmGTraceId);
        startTraceRequest.setKind(apmServiceType);
        startTraceRequest.setSource(apmSource);
        startTraceRequest.setRealSource(apmSource);
        startTraceRequest.setSourceEventId(apmEnvId);
        startTraceRequest.setDomainId(apmDomainId);
        startTraceRequest.setDomainType(apmDomainType);
        startTraceRequest.setPolicyId(policyId);
        startTraceRequest.setSampleFilter(new DubboProviderSampleFilter());
        startTraceRequest.setOtelTraceParent(w3CHeader);
        SpanEvent apmSpanEvent = TraceCollector.onStart(startTraceRequest);

        // The user flag is stored for the current thread on every provider call, including null
        // when the caller sent none.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);

        if (apmSpanEvent != null)
        {
            apmSpanEvent.addTag("url", apmSource);
            apmSpanEvent.addTag(Headers.ENV_ID.getValue(), apmEnvId);
            if (DubboProviderCollector.getInstance().isInvocationDetail())
            {
                String apmArguments = Arrays.toString(invocation.getArguments());

                if (apmArguments != null && apmArguments.length() > 0)
                {
                    apmSpanEvent.addTag(DubboTags.arguments.name(), apmArguments,
                            DubboProviderCollector.getInstance().getInvocationLength());
                }
            }

            if (DubboProviderCollector.getInstance().isAttachmentDetail())
            {
                String apmAttachments = String.valueOf(invocation.getAttachments());

                if (apmAttachments != null && apmAttachments.length() > 0)
                {
                    apmSpanEvent.addTag(DubboTags.attachments.name(), apmAttachments,
                            DubboProviderCollector.getInstance().getAttachmentLength());
                }
            }
        }
        // An untraced call still keeps a received policy id in its thread local.
        if (apmSpanEvent == null && policyId != null)
        {
            TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);
        }
        return apmSpanEvent;
    }

    /**
     * Starts the consumer span and writes the attachments that processProvider reads on the other
     * side. Env id, domain id and domain type are sent on every call. Trace id, span id, policy id
     * and the W3C header are sent only when a span was started.
     */
    private SpanEvent processConsumer(String className, String methodName, Invocation invocation,
            String serviceUniqueName, String method, String apmServiceType, String apmSource)
    {
        DubboConsumerCollector.onStart(serviceUniqueName, method);
        SpanEvent apmSpanEvent = TraceCollector.onStart(className, methodName, apmServiceType);

        invocation.getAttachments().put(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
        invocation.getAttachments()
                .put(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
        invocation.getAttachments().put(Headers.DOMAIN_TYPE.getValue(),
                String.valueOf(IdentityConfigManager.getDomainType()));

        if (apmSpanEvent != null)
        {
            apmSpanEvent.addTag("url", apmSource);
            invocation.getAttachments().put(Headers.TRACE_ID.getValue(), apmSpanEvent.getTraceId());
            // The span id sent is the next one generated from this span, so the provider's span
            // follows on from the consumer's.
            invocation.getAttachments().put(Headers.SPAN_ID.getValue(), apmSpanEvent.generateNextSpanId());

            // pass the sampling policy on to the provider
            if (apmSpanEvent.hasSamplingPolicy())
            {
                invocation.getAttachments().put(Headers.POLICY_ID.getValue(), apmSpanEvent.getPolicyId());
            }

            String w3CHeader = TraceCollector.getW3CHeader(apmSpanEvent.getOtelSpan());
            if (w3CHeader != null)
            {
                invocation.getAttachments().put(Headers.OTEL_HEADER.getValue(), w3CHeader);
            }
        }

        // This is sent under the global trace header, which processProvider reads only when no
        // trace id arrived.
        String apmVTraceId = TraceCollector.getVirtualTraceId();
        if (apmVTraceId != null)
        {
            invocation.getAttachments().put(Headers.GTRACE_ID.getValue(), apmVTraceId);
        }
        String userFlag = TraceCollector.getUserFlag();
        if (userFlag != null)
        {
            invocation.getAttachments().put(Headers.USER_FLAG.getValue(), userFlag);
        }

        return apmSpanEvent;
    }

    /**
     * Marks the span, when there is one, as failed with code 500. It then reports the error to the
     * side's collector with a null trace id for untraced calls. onFinally relies on the error flag
     * set here to avoid a second report and to choose the response status.
     */
    private void doError(FutureStatsAccessor futureStatsAccessor, Invoker invoker, Invocation invocation,
            Throwable throwable)
    {
        SpanEvent apmSpanEvent = futureStatsAccessor.getSpanEvent();
        if (apmSpanEvent != null)
        {
            apmSpanEvent.setHasError(Boolean.TRUE);
            apmSpanEvent.setCode(500);
        }
        String apmRemoteEnvId = "consumer".equals(invoker.getUrl().getParameter("side")) ?
                invoker.getUrl().getParameter(Headers.ENV_ID.getValue()) :
                invocation.getAttachment(Headers.ENV_ID.getValue());
        String apmTraceId = apmSpanEvent == null ? null : apmSpanEvent.getTraceId();
        if ("consumer".equals(invoker.getUrl().getParameter("side")))
        {
            DubboConsumerCollector.onError(throwable, futureStatsAccessor.getStartTime(), apmTraceId,
                    futureStatsAccessor.getServiceName(), futureStatsAccessor.getMethod(), apmRemoteEnvId);
        } else
        {
            DubboProviderCollector.onError(throwable, futureStatsAccessor.getStartTime(), apmTraceId,
                    futureStatsAccessor.getServiceName(), futureStatsAccessor.getMethod(), apmRemoteEnvId);
        }
    }
}
