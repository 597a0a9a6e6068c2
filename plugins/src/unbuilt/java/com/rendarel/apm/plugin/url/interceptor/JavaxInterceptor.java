/*
 * Applies the same tracing, URL metrics, transaction and profiler hooks to `javax.servlet`
 * requests. Header and CSE context handling, span start, tagging, response headers and the
 * `before`/`after` pairing match the Jakarta variant, statement for statement. The async handoff
 * differs: the `RequestContext` built by `clearAsyncData` carries span, stats map, transaction
 * names, user flag and virtual trace id, but no policy id. As a result, `saveAsyncData` does not
 * set the policy id thread local on the resuming thread.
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
	 * Leaves the span, stats map, transaction names and user flag in thread locals for `after` and
	 * `clearAsyncData` on the same thread.
	 */
	public static void before(final HttpServletRequest request, final HttpServletResponse response, String className,
			   String methodName, String type) {

		if (UrlStatsConfig.isBodyDetail()) {
			TomcatBodyData.start();
		}

		String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
		String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
		String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
		String traceId = request.getHeader(Headers.TRACE_ID.getValue());
		String spanId = request.getHeader(Headers.SPAN_ID.getValue());
		String sourceEventId = request.getHeader(Headers.SOURCE_EVENT_ID.getValue());
		String gtraceId = request.getHeader(Headers.GTRACE_ID.getValue());
		String policyId = request.getHeader(Headers.POLICY_ID.getValue());
		String userFlag = request.getHeader(Headers.USER_FLAG.getValue());
		String txName = request.getHeader(Headers.TXNANE_ID.getValue());
		String envId = request.getHeader(Headers.ENV_ID.getValue());
		String otelheader = request.getHeader(Headers.OTEL_HEADER.getValue());

		// A present CSE context replaces all eleven values outright; a key absent from its map
		// does not fall back to the individually read header.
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
		// Everything metric- and span-related below depends on this being non-null; transaction
		// naming does not.
		String targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, pathInfo, contextPath, request.getServerName());

        if(AgentConfigManager.isTxEnable()) {
            TransactionCollector.generateTxList(txName, targetUrl, method);
        }

		if (targetUrl != null) {
			ProfilerService.getInstance().generateTxTag(targetUrl, method);
			UrlStatsCollector.onStart(targetUrl, method, envId);

			// The query suffix reaches only the real source. For example, `/api/orders` with
			// `page=2` becomes `/api/orders?page=2`, while the source stays the path-derived
			// target URL.
			if (queryString != null)
			    realUrl += "?" + queryString;

			StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId, gtraceId);
			startTraceRequest.setKind(type);
			startTraceRequest.setSource(targetUrl);
			startTraceRequest.setRealSource(realUrl);
			startTraceRequest.setHttpMethod(method);
			startTraceRequest.setSourceEventId(sourceEventId);
			startTraceRequest.setDomainId(domainId);
    		startTraceRequest.setDomainType(domainType);
    		startTraceRequest.setSampleFilter(new UrlSampleFilter());
			startTraceRequest.setOtelTraceParent(otelheader);
    		startTraceRequest.setPolicyId(policyId);

			// A null result means no span, and `updateSpanEvent` then skips all tagging.
			SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
			updateSpanEvent(spanEvent, request, envId);	// set span tag
		}

		// Sent whether or not a span started, using whatever virtual and trace ids
		// `TraceCollector` holds at this point.
		setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));
		TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);	}

    /**
     * The env id header is gated on both a same-domain caller and a positive agent env id; blank
     * trace ids are omitted.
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
	 * The span argument only gates tagging; the tags themselves go to `TraceCollector`'s current
	 * span. Missing headers and parameters still yield tags with null values.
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
	 * Expects `before` to have run on this thread, as it reads the span and exception state left
	 * there.
	 */
	public static void after(final HttpServletRequest request, final HttpServletResponse response, String type, int code) {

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
		// Cross-domain callers lose their env id before metrics are recorded.
		if (! TraceCollector.isSameDomain(domainId, domainType))  {
			envId = null;
		}

		boolean hasException = TraceCollector.hasException();
		String exceptionType = TraceCollector.getExceptionType();
		// The returned error flag feeds the trace's `onFinally` below, keeping the metric and
		// trace outcome for this status code consistent.
		boolean hasError = UrlStatsCollector.onFinally(code, envId, request.getRequestURI(), hasException, exceptionType);		//metrics
		SpanEvent spanevent = TraceCollector.getSpanEvent();

        // Ends body capture and parses the business error only while a span exists; the charset
        // comes from the request, with UTF-8 and the Content-Encoding header also passed.
        if (spanevent != null) {
            if (UrlStatsConfig.isBodyDetail()) {
                TomcatBodyData.end(request.getCharacterEncoding(), "UTF-8", request.getHeader("Content-Encoding"));
            }
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError("UTF-8",request.getHeader("Content-Encoding"));
            }
        }

        TraceCollector.onFinally(code, hasError); //trace

		ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);	//profiler

	}

	/**
	 * Matching is case-insensitive and stops at the first hit per key; unlike headers, an absent
	 * cookie produces no tag.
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
     * Runs on the resuming thread. Anything other than a `RequestContext` leaves the thread as it
     * is, and the policy id is not restored here.
     */
    public static void saveAsyncData(TransformAccess args) {
        Object context = args.getLopsAttribute();

        if(context!=null && context instanceof RequestContext) {
            SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
            Map<String, Object> map = ((RequestContext) context).getMap();
            List<String> txName = ((RequestContext) context).getTxName();
			String gTraceId = ((RequestContext) context).getgTraceId();
			String userFlag = ((RequestContext) context).getUserFlag();

            // Cleared before restoring so the same context cannot be applied twice.
            args.setLopsAttribute(null);

            TraceCollector.setSpanEvent(spanEvent);
			TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
			TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
            UrlStatsCollector.setThreadLocalMap(map);
            TransactionCollector.setTxName(txName);
        }
    }

    /**
     * Values are captured before the clear calls empty them. Span, map, transaction names, user
     * flag and virtual trace id travel in the context.
     */
    public static void clearAsyncData(TransformAccess args) {
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();
        String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();

        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();

        RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setUserFlag(userFlag);
        requestContext.setgTraceId(gTraceId);

        // This attribute is what `saveAsyncData` later reads and then clears.
        args.setLopsAttribute(requestContext);
    }
}
