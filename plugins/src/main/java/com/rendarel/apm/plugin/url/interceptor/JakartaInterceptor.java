/*
 * Records each request made through the jakarta servlet API for tracing, URL statistics and
 * transactions. before reads the trace headers, or the values packed in a CSE context header, and
 * derives the URL used for statistics. It then starts URL stats and a span, tags the span with
 * configured headers, parameters and cookies, and adds trace ids to the response headers. after
 * reads the domain headers again, closes URL stats, handles captured bodies and ends the trace.
 * State between the two calls sits in per-thread holders, and clearAsyncData and saveAsyncData
 * move that state through a request attribute when async processing changes threads.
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

public class JakartaInterceptor
{
    /**
     * className, methodName and type go into StartTraceRequest as the span's class, method and
     * kind. Body capture starts here when body detail is on, and is read back in after only when a
     * span exists.
     */
    public static void before(HttpServletRequest request, HttpServletResponse response,
            String className, String methodName, String type)
    {
        if(UrlStatsConfig.isBodyDetail())
        {
            // 开始通过Hook的方式统计Body
            TomcatBodyData.start();
        }
        
        // request原始的调用链信息
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        // Each getHeader returns null when the header is absent, and these values are used as they
        // are unless a CSE context header is present.
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String traceId = request.getHeader(Headers.TRACE_ID.getValue());
        String spanId = request.getHeader(Headers.SPAN_ID.getValue());
        String sourceEventID = request.getHeader(Headers.SOURCE_EVENT_ID.getValue());
        String gtraceId = request.getHeader(Headers.GTRACE_ID.getValue());
        String userFlag = request.getHeader(Headers.USER_FLAG.getValue());
        String txName = request.getHeader(Headers.TXNANE_ID.getValue());
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String policyId = request.getHeader(Headers.POLICY_ID.getValue());
        String otelHeader = request.getHeader(Headers.OTEL_HEADER.getValue());
        
        // 如果cseContext信息不为空，优先使用调用链信息
        if (null != cseContext)
        {
            // When a CSE context header is present, all eleven values are taken from its decoded
            // map instead. This replaces any separate header of the same name, so a request
            // carrying both uses only the context values.
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector.getCseMapValue(map, Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(map, Headers.SPAN_ID.getValue());
            sourceEventID = TraceCollector.getCseMapValue(map, Headers.SOURCE_EVENT_ID.getValue());
            gtraceId = TraceCollector.getCseMapValue(map, Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map, Headers.USER_FLAG.getValue());
            txName = TraceCollector.getCseMapValue(map, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            policyId = TraceCollector.getCseMapValue(map, Headers.POLICY_ID.getValue());
            otelHeader = TraceCollector.getCseMapValue(map, Headers.OTEL_HEADER.getValue());
        }

        // 请求的地址
        String method = request.getMethod();
        // realUrl starts as the URI without the query string. The query is appended below, and
        // only for the span's real source.
        String realUrl = request.getRequestURI();
        String contextPath = request.getContextPath();
        
        String queryString = request.getQueryString();
        // UrlAnalysisUtils.getTargetUrl may return null. In that case URL stats and the span are
        // skipped, but the transaction list, the response headers and the user flag are still set.
        String pathInfo = request.getPathInfo();

        // 将这些参数信息从url中去除，只统计标识url；
        String targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, pathInfo, contextPath, request.getServerName());

        // 生成Transaction事务
        if(AgentConfigManager.isTxEnable())
        {
        	// 进入事务记录
        	TransactionCollector.generateTxList(txName, targetUrl, method);
        }

        // Url不为空的情况才进行统计
        if (targetUrl != null)
        {
            // 设置参数，内部会通过ThreadLocal获得相关的参数
            ProfilerService.getInstance().generateTxTag(targetUrl, method);
            // The stats entry is opened with the target URL, the method and the caller's envId,
            // and after closes it through UrlStatsCollector.onFinally.
            UrlStatsCollector.onStart(targetUrl, method, envId);

            // 获得这个请求的相关参数
            if (queryString != null)
            {
                // Example: URI /shop/item with query id=5 gives the real source /shop/item?id=5,
                // while the source stays as targetUrl without the query.
                realUrl = realUrl + "?" + queryString;
            }

            // 启动SpanEvent事件
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName,
                    traceId, spanId, gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(targetUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(method);
            startTraceRequest.setSourceEventId(sourceEventID);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            // A new UrlSampleFilter is created for each request and passed with the trace start.
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setPolicyId(policyId);
            startTraceRequest.setOtelTraceParent(otelHeader);

            // The result can be null. updateSpanEvent checks for this and then adds no tags.
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);

            // 更新SpanEvent事件信息
            updateSpanEvent(spanEvent, request, envId);
        }

        // 返回调用链相关信息
        setResponseHeader(response, envId,
                TraceCollector.isSameDomain(domainId, domainType));

        // 设置用户标识
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * 在回复的Header中加上相关的调用信息
     *
     * @param response
     */
    private static void setResponseHeader(HttpServletResponse response, String envId,
            boolean isSameDomain)
    {

        // 设置应用级的gTraceId
        String gTraceId = TraceCollector.getVirtualTraceId();
        // The ids are read from TraceCollector after before has called onStart. A blank or null id
        // adds no header.
        if (!StringUtils.isBlank(gTraceId))
        {
            response.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }

        // 设置服务级的traceId
        String traceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(traceId))
        {
            response.addHeader(Headers.TRACE_ID.getValue(), traceId);
        }

        //有返回值并且应用部署在同一个domain内部才返回agentEnvId
        long agentEnvId = IdentityConfigManager.getEnvId();
        // envId is sent back only to a caller in the same domain, and only when the agent's env id
        // is positive; with env id 0, no ENV_ID header is added. addHeader appends, so any value
        // already set stays and this one is added beside it.
        if (isSameDomain && agentEnvId > 0)
        {
            response.addHeader(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }

    }

    /**
     * Tags go through TraceCollector.addTag, not through the spanEvent argument, which serves only
     * for the null check.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpServletRequest request, String envId)
    {
        if (spanEvent != null)
        {
            // 添加客户端IP
            String remoteAddr = request.getRemoteAddr();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);

            // 将Header Key的数据信息收集到SpanEvent中
            String[] headKeys = UrlStatsConfig.getHeaderKeys();
            for (String headKey : headKeys)
            {
                // Each configured header key is tagged even when the request lacks that header, in
                // which case the value passed is null.
                String value = request.getHeader(headKey);
                TraceCollector.addTag(headKey, value);
            }

            // 将parameter Key的数据信息收集到SpanEvent中
            String[] paramKeys = UrlStatsConfig.getParameterKeys();
            for (String paramKey : paramKeys)
            {
                // For a form-encoded request, getParameter can make the container parse the body,
                // and this happens here, before the application's own code runs.
                String value = request.getParameter(paramKey);
                TraceCollector.addTag(paramKey, value);
            }
            
            // 统计Cookie信息
            renderCookie(request);
        }
    }

    /**
     * 对应Before，当请求结束的时候，需要进行一定的统计
     * 
     * @param request
     * @param response
     * @param type
     * @param code
     */
    public static void after(HttpServletRequest request, HttpServletResponse response, String type,
            int code)
    {
        // 获取被调用应用envId
        String envId = request.getHeader(Headers.ENV_ID.getValue());

        // after computes envId and the domain again from the request headers instead of reusing
        // the values from before, and applies the same CSE context override.
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        if (null != cseContext)
        {
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
        }

        // An envId from a caller outside this domain is dropped. Example: a caller that fails the
        // domain check sends ENV_ID 12, and onFinally receives null.
        if (!TraceCollector.isSameDomain(domainId, domainType))
        {
            envId = null;
        }

        // 统计URL信息，记录调用信息管理器
        boolean hasException = TraceCollector.hasException();
        // hasException is read before any cleanup. The hasError result from URL stats is passed to
        // TraceCollector.onFinally below, so URL stats must finish first.
        boolean hasError = UrlStatsCollector.onFinally(code, envId, request.getRequestURI(), hasException);

        // 更新SpanEvent
        SpanEvent spanevent = TraceCollector.getSpanEvent();
        // Body output and business error parsing run only when a span exists. End gets the request
        // charset and UTF-8 along with Content-Encoding, and business codes are parsed only when a
        // positive code length is configured.
        if (spanevent != null)
        {
            // 输出Body
            if(UrlStatsConfig.isBodyDetail())
            {
                // 获取数据
                TomcatBodyData.end(request.getCharacterEncoding(), "UTF-8", request.getHeader("Content-Encoding"));
            }
            
            // 统计业务错误
            if(UrlStatsConfig.getBizCodeLength() > 0)
            {
                // 解析返回的数据体
                TomcatBodyData.parseBizError("UTF-8", request.getHeader("Content-Encoding"));
            }
        }

        // 加入调用链相关信息，然后开始处理调用链部分
        TraceCollector.onFinally(code, hasError);
        // The profiler's API call-stack tag is removed as the last step, after the trace has been
        // finished.
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    /**
     * For each configured key, the first cookie whose name matches ignoring case is tagged under
     * the key's own spelling. Example: key SESSION with cookie session=abc adds SESSION=abc. Keys
     * with no match or a null value add nothing, and a request without cookies (getCookies is
     * null) adds no tags.
     */
    private static void renderCookie(HttpServletRequest request)
    {
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        // 得到cookie的映射
        Cookie[] cookies = request.getCookies();
        if(cookies != null)
        {
            for (String cookieKey : cookieKeys)
            {
                String cookieValue = null;
                for (Cookie cookie : cookies)
                {
                    if (cookie.getName().equalsIgnoreCase(cookieKey))
                    {
                        cookieValue = cookie.getValue();
                        // break keeps the first match when several cookies share a name.
                        break;
                    }
                }

                if (cookieValue != null)
                {
                    TraceCollector.addTag(cookieKey, cookieValue);
                }
            }
        }
    }
    
    // 处理异步请求，将保存在请求上的数据恢复到当前线程
    public static void saveAsyncData(TransformAccess args)
    {
        // Restores the state that clearAsyncData stored on the request into the current thread's
        // holders. If the attribute is null or not a RequestContext, nothing changes.
        Object context = args.getLopsAttribute();
        if (null != context && context instanceof RequestContext)
        {
            // 提前分配数据
            SpanEvent spanEvent = ((RequestContext) context).getSpanEvent();
            Map<String, Object> map = ((RequestContext) context).getMap();
            List<String> txName =((RequestContext) context).getTxName();
            String gTraceId = ((RequestContext) context).getgTraceId();
            // Values are copied out first because the attribute is then set to null. A repeated
            // call on the same request finds null and restores nothing a second time.
            String userFlag = ((RequestContext) context).getUserFlag();
            
            // 保存信息
            args.setLopsAttribute(null);
            TraceCollector.setSpanEvent(spanEvent);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
            
            // URL的ThreadLocal，也需要初始化和清空操作
            UrlStatsCollector.setThreadLocalMap(map);
            
            // 事务的ThreadLocal，也需要初始化和清空操作
            TransactionCollector.setTxName(txName);
        }
    }

    // 处理异步请求，将当前线程的数据取下来保存到请求上，并清理线程数据
    public static void clearAsyncData(TransformAccess args)
    {
        // Every thread-local value is read before the clear calls below wipe it. The values are
        // then packed into a new RequestContext and stored as the request attribute for
        // saveAsyncData to restore on the next thread.
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();
        String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
        
        // After these calls the thread holds none of this request's trace, transaction or URL
        // state, and the values survive only in the RequestContext built below.
        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();

        // 设置
        RequestContext requestContext = new RequestContext();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setUserFlag(userFlag);
        requestContext.setgTraceId(gTraceId);
        args.setLopsAttribute(requestContext);
    }
}
