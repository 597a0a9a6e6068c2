/*
 * Instruments one Jakarta servlet request with distributed tracing, URL metrics, transaction
 * naming and profiler tagging. `before` gathers propagation values from request headers, or from a
 * CSE context header that overrides them. When a target URL resolves, it starts URL stats and a
 * span and tags that span. It then writes trace and env ids onto the response. `after` closes the
 * same request: it records metrics, finishes body capture while a span exists, ends the trace and
 * drops the API call-stack tag. The collectors keep their state in thread locals, so
 * `clearAsyncData` packs it into a `RequestContext` on the access object and `saveAsyncData`
 * unpacks it on the thread that resumes.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlAnalysisUtils;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlSampleFilter;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.profiler.ClassStackTagType;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static hooks; all per-request state lives in the collectors' thread locals,
 * not in fields here.
 */
public class JakartaInterceptor {

    /**
     * Must run before `after` on the same thread, because `after` reads the span, exception state
     * and stats map that this call and the collectors leave in thread locals.
     */
    public static void before(final HttpServletRequest request, final HttpServletResponse response, String className,
            String methodName, String type) {

        // Body capture begins for every request when detail is on, but it is only ended in `after`
        // when a span exists.
        if (UrlStatsConfig.isBodyDetail()) {
            TomcatBodyData.start();
        }
        SpanEvent spanEvent = null;
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String traceId = request.getHeader(Headers.TRACE_ID.getValue());
        String spanId = request.getHeader(Headers.SPAN_ID.getValue());
        String sourceEventId = request.getHeader(Headers.SOURCE_EVENT_ID.getValue());
        String gtraceId = request.getHeader(Headers.GTRACE_ID.getValue());
        String userFlag = request.getHeader(Headers.USER_FLAG.getValue());
        String policyId = request.getHeader(Headers.POLICY_ID.getValue());
        String txName = request.getHeader(Headers.TXNANE_ID.getValue());
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String otelheader = request.getHeader(Headers.OTEL_HEADER.getValue());

        // When the CSE context header is present, every value read above is overwritten from the
        // parsed map, even for keys the map lacks. The plain headers are therefore never used as a
        // fallback.
        if (cseContext != null){
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map,Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map,Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector.getCseMapValue(map,Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(map,Headers.SPAN_ID.getValue());
            sourceEventId = TraceCollector.getCseMapValue(map,Headers.SOURCE_EVENT_ID.getValue());
            gtraceId = TraceCollector.getCseMapValue(map,Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map,Headers.USER_FLAG.getValue());
            policyId = TraceCollector.getCseMapValue(map,Headers.POLICY_ID.getValue());
            txName = TraceCollector.getCseMapValue(map,Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map,Headers.ENV_ID.getValue());
            otelheader = TraceCollector.getCseMapValue(map,Headers.OTEL_HEADER.getValue());
        }
        String method = request.getMethod();
        String realUrl = request.getRequestURI();
        String contextPath = request.getContextPath();
        String queryString = request.getQueryString();
        String pathInfo = request.getPathInfo();
        // A null target URL means the request is neither measured nor traced, though the
        // transaction list, response headers and user flag are still handled below.
        String targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, pathInfo, contextPath, request.getServerName());

        if(AgentConfigManager.isTxEnable()) {
            TransactionCollector.generateTxList(txName, targetUrl, method);
        }

        if (targetUrl != null) {
            ProfilerService.getInstance().generateTxTag(targetUrl, method);
            UrlStatsCollector.onStart(targetUrl, method, envId);

            // The query is appended only after `targetUrl` was derived, so the span's source stays
            // query-free while the real source keeps it. For example, URI `/shop/items` with query
            // `id=3` gives source from `/shop/items` and real source `/shop/items?id=3`.
            if (queryString != null)
                realUrl += "?" + queryString;

            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId,
                gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(targetUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(method);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            // A fresh filter is attached per request, so sampling decisions are not shared through
            // this object.
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setPolicyId(policyId);
            startTraceRequest.setOtelTraceParent(otelheader);

            // `onStart` may return null; `updateSpanEvent` then adds no tags at all.
            spanEvent = TraceCollector.onStart(startTraceRequest);
            updateSpanEvent(spanEvent, request, envId);        // set span tag
        }

        // Runs after `onStart` so the response carries the trace ids just established, and runs
        // even when no span was started.
        setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));
        // Stored last and regardless of `targetUrl`, so the flag is on the thread for the rest of
        // the request and for `clearAsyncData`.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);

    }

    /**
     * Blank ids are skipped rather than sent empty. The agent's own env id goes out only to
     * same-domain callers and only when it is positive, so an unset id of 0 adds no header.
     */
    private static void setResponseHeader(HttpServletResponse response, String envId ,boolean isSameDomain){
        String gTraceId = TraceCollector.getVirtualTraceId();
        if(!StringUtils.isBlank(gTraceId)){
            response.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }
        String traceId = TraceCollector.getTraceId();
        if(!StringUtils.isBlank(traceId)){
            response.addHeader(Headers.TRACE_ID.getValue(), traceId);
        }
        long agentEnvId = IdentityConfigManager.getEnvId();
        if (isSameDomain && agentEnvId > 0)  {
            response.addHeader(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }
    }

    /**
     * Tags go through `TraceCollector` rather than the passed span, which is used only as a null
     * check. Configured header and parameter keys are tagged even when the request lacks them,
     * with a null value.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpServletRequest request, String envId) {
        if (spanEvent != null) {
            String remoteAddr = request.getRemoteAddr();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);
            String[] headKeys = UrlStatsConfig.getHeaderKeys();

            for (String headKey : headKeys) {
                String value = request.getHeader(headKey);
                TraceCollector.addTag(headKey, value);
            }

            String[] paramKeys = UrlStatsConfig.getParameterKeys();
            for (String paramKey : paramKeys) {
                String value = request.getParameter(paramKey);
                TraceCollector.addTag(paramKey, value);
            }

            renderCookie(request);
        }
    }

    /**
     * Only env and domain are re-read here; the trace ids are already held by `TraceCollector`
     * from `before`.
     */
    public static void after(final HttpServletRequest request, final HttpServletResponse response, String type,
        int code) {

        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        if (cseContext != null){
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map,Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(map,Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map,Headers.DOMAIN_TYPE.getValue());
        }
        // A caller from another domain has its env id dropped, so metrics attribute the request to
        // an env only for same-domain traffic.
        if (! TraceCollector.isSameDomain(domainId, domainType))  {
            envId = null;
        }

        // Exception state is read before either `onFinally`, since both metrics and trace
        // completion depend on it.
        boolean hasException = TraceCollector.hasException();
        String exceptionType = TraceCollector.getExceptionType();
        // The error verdict from the metrics side is handed to the trace side at the trace's own
        // `onFinally` call, so both record the same outcome for one status code.
        boolean hasError = UrlStatsCollector.onFinally(code, envId, request.getRequestURI(), hasException,
            exceptionType);        //metrics
        SpanEvent spanevent = TraceCollector.getSpanEvent();

        // Body handling is tied to an active span; with no span, the capture started in `before`
        // is never ended here.
        if (spanevent != null) {
            if (UrlStatsConfig.isBodyDetail()) {
                TomcatBodyData.end(request.getCharacterEncoding(), "UTF-8", request.getHeader("Content-Encoding"));
            }
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError("UTF-8",request.getHeader("Content-Encoding"));
            }
        }

        // Closed after metrics and body parsing so those steps can still reach the current span.
        TraceCollector.onFinally(code, hasError); //trace

        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);    //profiler

    }

    /**
     * Each configured key takes the first cookie whose name matches ignoring case, so key
     * `SESSION` matches cookie `session`. Unlike headers and parameters, a key with no cookie adds
     * no tag, and a request without cookies adds none.
     */
    private static void renderCookie(HttpServletRequest request) {
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (String cookieKey : cookieKeys) {
                String cookieValue = null;
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equalsIgnoreCase(cookieKey)) {
                        cookieValue = cookie.getValue();
                        break;
                    }
                }
                if (cookieValue != null) {
                    TraceCollector.addTag(cookieKey, cookieValue);
                }
            }
        }
    }

    /**
     * Counterpart of `clearAsyncData`, called on the resuming thread. The attribute is nulled
     * before restoring, so a second call finds nothing and leaves the thread untouched; any other
     * attribute type is ignored.
     */
    public static void saveAsyncData(TransformAccess args) {
        Object context = args.getLopsAttribute();
        if(context!=null && context instanceof RequestContext) {
            SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
            Map<String, Object> map = ((RequestContext) context).getMap();
            List<String> txName = ((RequestContext) context).getTxName();
            String gTraceId = ((RequestContext) context).getgTraceId();
            String userFlag = ((RequestContext) context).getUserFlag();
            String policyId = ((RequestContext) context).getPolicyId();

            args.setLopsAttribute(null);
            TraceCollector.setSpanEvent(spanEvent);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
            TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);
            UrlStatsCollector.setThreadLocalMap(map);
            TransactionCollector.setTxName(txName);

        }
    }

    /**
     * Every value must be read before the three clear calls, which empty the very thread locals
     * being captured.
     */
    public static void clearAsyncData(TransformAccess args) {
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
        String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();
        String policyId = TraceCollector.POLICY_ID_THREAD_LOCAL.get();

        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();

        // Span, map, transaction names, gTraceId, user flag and policy id are stored for
        // saveAsyncData to restore.
        RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setgTraceId(gTraceId);
        requestContext.setUserFlag(userFlag);
        requestContext.setPolicyId(policyId);

        // The context replaces any attribute already set, and stays there until `saveAsyncData`
        // consumes it.
        args.setLopsAttribute(requestContext);
    }

}
