/*
 * Traces a javax servlet request as a span plus URL statistics on entry and closes both on exit.
 * Between the two calls, state is held in the collectors' per-thread storage. before reads the
 * trace headers, or takes them from a CSE context header when one is present. It then starts the
 * transaction, profiler and URL-stats records for the resolved target URL, opens the span, tags
 * it, and writes trace ids onto the response. after settles URL stats and the span with the status
 * code. clearAsyncData moves thread state into a RequestContext on the transform access, and
 * saveAsyncData puts it back on the thread that resumes the request.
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

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaxInterceptor {
    /**
     * 进入时获取url、method插入到startTraceRequest，检查域内，设置响应头
     * 
     */
    public static void before(HttpServletRequest request, HttpServletResponse response, String className,
            String methodName, String type) {

        // 初始化body
        if (UrlStatsConfig.isBodyDetail()) {
            // Body capture is opened here and closed in after() through TomcatBodyData.end; both
            // sides test the same isBodyDetail flag, but the closing side also needs a span on the
            // thread.
            TomcatBodyData.start();
        }

        // 从request header中读取链路信息
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        // Each value is null when its header is absent, and those nulls flow on into the span
        // request and the isSameDomain check.
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String traceId = request.getHeader(Headers.TRACE_ID.getValue());
        String spanId = request.getHeader(Headers.SPAN_ID.getValue());
        String sourceEventId = request.getHeader(Headers.SOURCE_EVENT_ID.getValue());
        String gtraceId = request.getHeader(Headers.GTRACE_ID.getValue());
        String userFlag = request.getHeader(Headers.USER_FLAG.getValue());
        String txName = request.getHeader(Headers.TXNANE_ID.getValue());
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String policyId = request.getHeader(Headers.POLICY_ID.getValue());
        String otelHeader = request.getHeader(Headers.OTEL_HEADER.getValue());

        // With a CSE context header present, all eleven values are replaced from its map, so a
        // plain header the request sent is discarded even when the map has no such key.
        if (cseContext != null) {
            // 有cse 表示是同一调用链下的所有请求都给其赋值
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector.getCseMapValue(map, Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(map, Headers.SPAN_ID.getValue());
            sourceEventId = TraceCollector.getCseMapValue(map, Headers.SOURCE_EVENT_ID.getValue());
            gtraceId = TraceCollector.getCseMapValue(map, Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map, Headers.USER_FLAG.getValue());
            txName = TraceCollector.getCseMapValue(map, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            policyId = TraceCollector.getCseMapValue(map, Headers.POLICY_ID.getValue());
            otelHeader = TraceCollector.getCseMapValue(map, Headers.OTEL_HEADER.getValue());
        }
        String method = request.getMethod();

        String realUrl = request.getRequestURI();
        String contextPath = request.getContextPath();
        String queryString = request.getQueryString();
        String pathInfo = request.getPathInfo();
        // A null target URL skips profiler tagging, URL stats and span creation; response headers
        // and the user flag are still set below.
        String targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, pathInfo, contextPath, request.getServerName());

        // Transaction generation runs before the null check, so it happens even when no target URL
        // could be derived.
        if (AgentConfigManager.isTxEnable()) {// 判断是否使用事务追踪, 如果是, url追踪与事务追踪同时生效
            // 生成事务
            TransactionCollector.generateTxList(txName, targetUrl, method);
        }
        if (targetUrl != null) {
            ProfilerService.getInstance().generateTxTag(targetUrl, method);
            UrlStatsCollector.onStart(targetUrl, method, envId);

            // The query string is appended only to the real source, while the source keeps the
            // bare target URL; for URI /api/order with query id=7, realSource becomes
            // /api/order?id=7.
            if (queryString != null) {
                realUrl = realUrl + "?" + queryString;
            }
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId,
                    gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(targetUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(method);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            // Each request gets its own UrlSampleFilter, handed to TraceCollector along with the
            // request.
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setPolicyId(policyId);
            startTraceRequest.setOtelTraceParent(otelHeader);

            // onStart may return null (updateSpanEvent checks for it), in which case no tags are
            // recorded.
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);

            updateSpanEvent(spanEvent, request, envId);
        }

        // Same-domain is judged on the incoming or CSE-supplied domain id and type, not on
        // anything the span produced.
        setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));

        // The user flag is set last; clearAsyncData and saveAsyncData carry this same thread-local
        // across an async dispatch.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * 
     * @param isSameDomain
     *            是否是同一个域下的请求与响应
     */
    private static void setResponseHeader(HttpServletResponse response, String envId, boolean isSameDomain) {
        // Each id header is added only when non-blank, and the envId parameter is not used here;
        // the header carries the agent's own configured env id.
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            response.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }

        String traceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(traceId)) {
            response.addHeader(Headers.TRACE_ID.getValue(), traceId);
        }

        long agentEnvId = IdentityConfigManager.getEnvId();
        // The env id is exposed only to same-domain callers and only when a positive id is
        // configured, so an id of 0 writes nothing.
        if (isSameDomain && agentEnvId > 0) {
            response.addHeader(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }
    }

    /**
     * 记录ip、用户头等信息入link
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpServletRequest request, String envId) {
        if (spanEvent != null) {
            // The span only decides whether tagging happens; tags go through TraceCollector.addTag
            // rather than onto the passed object.
            String remoteAddr = request.getRemoteAddr();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);

            // Every configured header and parameter key is tagged, including keys the request
            // lacks, whose value is then null.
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

    public static void after(HttpServletRequest request, HttpServletResponse response, String type, int code) {

        // Env id and domain are read again here rather than kept from before(), with the same
        // CSE-map override.
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        if (cseContext != null) {
            // 有cse 表示是同一调用链下的所有请求都给其赋值
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
        }

        // For a cross-domain caller the env id is dropped, so its URL stats are recorded without
        // the caller's env id.
        if (!TraceCollector.isSameDomain(domainId, domainType)) {
            envId = null;
        }

        boolean hasException = TraceCollector.hasException();
        // The returned flag comes from the status code plus any exception recorded on the trace,
        // and the same flag is passed to TraceCollector.onFinally.
        boolean hasError = UrlStatsCollector.onFinally(code, envId, request.getRequestURI(), hasException);

        SpanEvent spanevent = TraceCollector.getSpanEvent();
        if (spanevent != null) {
            // Body finishing and biz-error parsing run only while a span is still on the thread;
            // both decode with UTF-8 and the request's Content-Encoding header.
            if (UrlStatsConfig.isBodyDetail()) {
                // get body
                TomcatBodyData.end(request.getCharacterEncoding(), "UTF-8",
                        request.getHeader("Content-Encoding"));
            }
            // get resbody bizerror
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError("UTF-8", request.getHeader("Content-Encoding"));
            }
        }

        // The span is closed after body handling, and the profiler API tag is removed last.
        TraceCollector.onFinally(code, hasError);
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    /**
     * 记录请求cookie
     */
    private static void renderCookie(HttpServletRequest request) {
        // Cookie names match case-insensitively and the first match per key wins; unlike headers
        // and parameters, a key with no cookie, or a request with no cookies, adds no tag.
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        // cookie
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
     * 异步请求再次进入时,将保存的async相关数据恢复到当前线程
     */
    public static void saveAsyncData(TransformAccess args) {
        // Only a RequestContext attribute is restored; any other value leaves thread state
        // untouched.
        Object context = args.getLopsAttribute();
        if (context != null && context instanceof RequestContext) {
            SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
            Map<String, Object> map = ((RequestContext) context).getMap();
            List<String> txName = ((RequestContext) context).getTxName();
            String gTraceId = ((RequestContext) context).getgTraceId();
            String userFlag = ((RequestContext) context).getUserFlag();

            // The attribute is cleared before restoring, so the same saved context is not picked
            // up again on a later entry.
            args.setLopsAttribute(null);

            // 赋值给当前线程
            TraceCollector.setSpanEvent(spanEvent);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
            // 赋值给当前线程
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);

            UrlStatsCollector.setThreadLocalMap(map);

            // 赋值给当前线程
            TransactionCollector.setTxName(txName);
        }
    }

    /**
     * 保存异步调用时的数据,清空threadlocal
     */
    public static void clearAsyncData(TransformAccess args) {
        // Thread state is captured before the clear calls below wipe it; reversing the order would
        // store nulls.
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
        String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();

        // Clearing leaves this thread without the request's trace, transaction or URL-stats state
        // while the async work is pending.
        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();

        // 异步调用完标记 进行一个赋值
        RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setgTraceId(gTraceId);
        requestContext.setUserFlag(userFlag);
        // This stored context is what saveAsyncData later reads back through getLopsAttribute.
        args.setLopsAttribute(requestContext);
    }
}
