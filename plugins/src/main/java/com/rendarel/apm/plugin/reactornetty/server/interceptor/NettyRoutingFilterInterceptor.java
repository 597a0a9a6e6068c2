/*
 * Instruments a gateway routing call on a reactive server. onStart starts URL statistics and a
 * trace for the exchange passed as the first argument, onError reports the throwable to both
 * collectors, and onFinally ends them using the response status. Trace identity comes from request
 * headers, or from the cse context header when that header is present, and the trace ids are
 * echoed back as response headers. When the exchange has a non-null first lops field, the hooks
 * instead move thread-local collector state between the thread and a RequestContext on the
 * exchange: onFinally parks it with clearAsyncData, and the next onStart restores it with
 * saveAsyncData.
 */
package com.rendarel.apm.plugin.reactornetty.server.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.ResponseCache;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlAnalysisUtils;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlSampleFilter;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

public class NettyRoutingFilterInterceptor implements Interceptor
{
    /**
     * Attribute key under which the exchange holds a set of URIs; onStart prefers them over the
     * request URI, and onFinally does nothing when the attribute is absent.
     */
    private static final String GATEWAY_ORIGINAL_REQUEST_URL =
            "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayOriginalRequestUrl";

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName)
    {
        try
        {
        	ServerWebExchange exchange = (ServerWebExchange) args[0];
        	ServerHttpRequest request = exchange.getRequest();
        	ServerHttpResponse response = exchange.getResponse();
        	// getRequiredAttribute throws when the attribute is missing, so such a request goes
        	// straight to the catch block and starts no statistics or trace.
        	HashSet<URI> uris = (HashSet<URI>) exchange.getRequiredAttribute(GATEWAY_ORIGINAL_REQUEST_URL);
        	URI realUri = request.getURI();
        	// 优先使用网关记录的原始请求地址
        	if(uris != null){
        		// Takes the first non-null URI the set yields; a HashSet has no defined order, so
        		// with several entries the winner is not fixed.
        		for (URI uri : uris) {
        			realUri = uri;
        			if(uri != null){
        				break;
        			}
				}
        	}
            if (UrlStatsCollector.INSTANCE.isEnable())
            {
                // A non-null first lops field marks a later call on an exchange already being
                // tracked: the saved thread state is restored and no new statistics or trace are
                // started.
                if ((args[0] instanceof AttributeAccess) && ((AttributeAccess) args[0]).getLopsFileds()[0] != null
                    && args[0] instanceof TransformAccess)
                {
                    saveAsyncData((TransformAccess) args[0]);
                    return null;
                }
                before(request, response, className, methodName, WebContainerType.ReactorNetty.toString(), realUri);
            }
        }
        catch (Exception ex)
        {
        	// Failures are logged and swallowed so the instrumented call itself carries on.
        	LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName)
    {
    	try
    	{
    		TraceCollector.onError(e);
    		UrlStatsCollector.onThrowable(e);
    	}
    	catch(Exception ex)
    	{
    		LogFactory.getLogger().log(Level.SEVERE, "", ex);
    	}
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
    {
        try
        {
            // Runs before any early return, so the response cache is reset on every path through
            // this method.
            ResponseCache.clear();
            if (UrlStatsCollector.INSTANCE.isEnable())
            {            	
            	ServerWebExchange exchange = (ServerWebExchange) args[0];
            	// a request that onStart skipped, without the original url, is left alone
            	if (exchange.getAttribute(GATEWAY_ORIGINAL_REQUEST_URL) == null)
            	{
            		return;
            	}
            	ServerHttpRequest request = exchange.getRequest();
            	ServerHttpResponse response = exchange.getResponse();
            	
                // This is the same marker check as in onStart, but here the thread state is parked
                // on the exchange instead of the trace being finished.
                if ((args[0] instanceof AttributeAccess) && ((AttributeAccess) args[0]).getLopsFileds()[0] != null
                    && args[0] instanceof TransformAccess)
                {
                    clearAsyncData((TransformAccess) args[0]);
                    return;
                }
                
                HttpStatus statusCode = response.getStatusCode();
                // A response that has no status yet is counted as 200.
                int code = 200;
                if(statusCode != null){
                	code = statusCode.value();
                }
                after(request, response, WebContainerType.Tomcat.toString(), code);
            }
        }
        catch (Exception ex)
        {
        	LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    public static void before(ServerHttpRequest request, ServerHttpResponse response, String className, String methodName, String type, URI realUri)
    {
        if (UrlStatsConfig.isBodyDetail())
        {
            // 开始监控body
        	TomcatBodyData.start();
        }

        String cseContext = null;
        String domainId = null;
        String domainType = null;
        String traceId = null;
        String spanId = null;
        String sourceEventId = null;
        String gtraceId = null;
        String userFlag = null;
        String txName = null;

        HttpHeaders headers = request.getHeaders();
        String envId = null;
        cseContext = headers.getFirst(Headers.CSE_CONTEXT.getValue());
        domainId = headers.getFirst(Headers.DOMAIN_ID.getValue());
        domainType = headers.getFirst(Headers.DOMAIN_TYPE.getValue());
        traceId = headers.getFirst(Headers.TRACE_ID.getValue());
        spanId = headers.getFirst(Headers.SPAN_ID.getValue());
        sourceEventId = headers.getFirst(Headers.SOURCE_EVENT_ID.getValue());
        gtraceId = headers.getFirst(Headers.GTRACE_ID.getValue());
        userFlag = headers.getFirst(Headers.USER_FLAG.getValue());
        txName = headers.getFirst(Headers.TXNANE_ID.getValue());
        envId = headers.getFirst(Headers.ENV_ID.getValue());
        // When the cse context header exists, every identity value is taken from its decoded map,
        // replacing what the separate headers gave.
        if (cseContext != null)
        {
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
        }

        String method = request.getMethod().name();
        String realUrl = realUri.getPath();
        String queryString = realUri.getQuery();
        String targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, null, null, realUri.getHost());
        if (AgentConfigManager.isTxEnable())
        {
            TransactionCollector.generateTxList(txName, targetUrl, method);
        }

        // A null target url skips statistics and the span, but the response headers and the user
        // flag below are still set.
        if (targetUrl != null)
        {           
        	UrlStatsCollector.onStart(targetUrl, method, envId);
            
            if (queryString != null)
            {
            	// The query string is appended only to the real source; the target url used for
            	// statistics stays without it.
            	realUrl = realUrl + "?" + queryString;
            }
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId, gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(targetUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(method);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);

            updateSpanEvent(spanEvent, request);
        }

        // Runs after TraceCollector.onStart so the trace ids it reads belong to the trace just
        // started.
        setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));

        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * Adds the virtual trace id and the trace id only when they are non-blank, and adds the agent
     * env id only for same-domain callers when it is positive. HttpHeaders.add appends, so an
     * existing header of the same name keeps its values.
     */
    private static void setResponseHeader(ServerHttpResponse response, String envId, boolean isSameDomain)
    {
    	HttpHeaders headers = response.getHeaders();
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId))
        {
        	headers.add(Headers.GTRACE_ID.getValue(), gTraceId);
        }

        String traceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(traceId))
        {
        	headers.add(Headers.TRACE_ID.getValue(), traceId);
        }

        long agentEnvId = IdentityConfigManager.getEnvId();
        if (isSameDomain && agentEnvId > 0L) {
        	headers.add(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }
    }

    /**
     * Tags the span with the remote address and with each configured header, query parameter and
     * cookie. A configured header or parameter absent from the request is passed to addTag as
     * null, since getFirst returns null.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, ServerHttpRequest request)
    {
        if (spanEvent != null)
        {
            // 添加远端地址和请求头
            String remoteAddr = request.getRemoteAddress().toString();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            String[] headKeys = UrlStatsConfig.getHeaderKeys();
            for (String headKey : headKeys)
            {
            	String value = request.getHeaders().getFirst(headKey);
                TraceCollector.addTag(headKey, value);
            }

            // 添加请求参数
            String[] paramKeys = UrlStatsConfig.getParameterKeys();
            for (String paramKey : paramKeys)
            {
            	String value = request.getQueryParams().getFirst(paramKey);
                TraceCollector.addTag(paramKey, value);
            }

            // 添加Cookie
            renderCookie(request);
        }
    }

    /**
     * Ends statistics and the trace for the request. Env and domain values are read again from the
     * request headers, or from the cse context map, and the env id is dropped for a caller outside
     * the same domain. UrlStatsCollector.onFinally decides hasError, which is then handed to
     * TraceCollector.onFinally.
     */
    public static void after(ServerHttpRequest request, ServerHttpResponse response, String type, int code)
    {
    	String envId = request.getHeaders().getFirst(Headers.ENV_ID.getValue());
		String domainId = request.getHeaders().getFirst(Headers.DOMAIN_ID.getValue());
    	String domainType = request.getHeaders().getFirst(Headers.DOMAIN_TYPE.getValue());
    	
        String cseContext = request.getHeaders().getFirst(Headers.CSE_CONTEXT.getValue());
        if (cseContext != null)
        {
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
			domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
			domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
        }
        if (!TraceCollector.isSameDomain(domainId, domainType)){
        	envId = null;
        }
        Boolean hasException = TraceCollector.hasException();
        boolean hasError = UrlStatsCollector.onFinally(code, envId, request.getURI().toString(), hasException);
        SpanEvent spanevent = TraceCollector.getSpanEvent();
        if (spanevent != null)
        {
            // Body capture and business-code parsing run only while a span is active.
            if (UrlStatsConfig.isBodyDetail())
            {
                TomcatBodyData.end("UTF-8", "UTF-8", request.getHeaders().getFirst("Content-Encoding"));
            }

            if (UrlStatsConfig.getBizCodeLength() > 0)
            {
                // Runs whenever the configured business-code length is positive, independently of
                // the body detail setting.
                TomcatBodyData.parseBizError("UTF-8", request.getHeaders().getFirst("Content-Encoding"));
            }
        }

        TraceCollector.onFinally(code, hasError);

    }

    /**
     * 获取Cookie
     * 
     * @param request
     */
    private static void renderCookie(ServerHttpRequest request)
    {
        // For each configured key, the first cookie whose name matches it ignoring case supplies
        // the value; keys with no match add no tag.
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        
        MultiValueMap<String, HttpCookie> requestCookiesMap = request.getCookies();
        if(requestCookiesMap != null){
        	for (String cookieKey : cookieKeys)
            {
        		String cookieValue = null;
        		
        		Set<String> cookies = requestCookiesMap.keySet();
        		for (String cookie : cookies) {
					if(cookie.equalsIgnoreCase(cookieKey)){
						// getFirst takes the first cookie of that name when the request repeats
						// it.
						cookieValue = requestCookiesMap.getFirst(cookie).getValue();
						break;
					}
				}
        		
        		if(cookieValue != null){
        			TraceCollector.addTag(cookieKey, cookieValue);
        		}
            }
        }
        
    }
    
    /**
     * Restores the thread-local span, user flag, global trace id, statistics map and transaction
     * names from a RequestContext on the exchange. It then removes the context from the exchange
     * so it is applied only once. Any other object in that attribute is ignored.
     */
    public static void saveAsyncData(TransformAccess args)
    {
        Object context = args.getLopsAttribute();
        if (context != null && context instanceof RequestContext)
        {
            SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
            Map<String, Object> map = ((RequestContext) context).getMap();
            List<String> txName = ((RequestContext) context).getTxName();
            String gTraceId = ((RequestContext) context).getgTraceId();
            String userFlag = ((RequestContext) context).getUserFlag();

            args.setLopsAttribute(null);

            // 设置异步数据
            TraceCollector.setSpanEvent(spanEvent);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
            UrlStatsCollector.setThreadLocalMap(map);
            TransactionCollector.setTxName(txName);
        }
    }

    public static void clearAsyncData(TransformAccess args)
    {
        // 将当前线程数据保存到请求上下文并清空线程数据
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        // The values are read first because these clear calls remove them from the thread.
        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();

        RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);

        // The new context replaces whatever the exchange held, and the next onStart for this
        // exchange takes it back through saveAsyncData.
        args.setLopsAttribute(requestContext);
    }
}
