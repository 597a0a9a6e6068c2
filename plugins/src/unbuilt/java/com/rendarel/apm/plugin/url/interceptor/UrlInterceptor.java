/*
 * Routes the start and end of each request to JavaxInterceptor or JakartaInterceptor, according to
 * which servlet API the request implements. It also carries per-request trace state across async
 * dispatches. clearAsyncData is called at the end of a pass that stays async: it snapshots the
 * thread's span event, stats map, transaction names, global trace id and user flag into a
 * RequestContext on the request, then clears those thread-locals. saveAsyncData is called at the
 * start of the resuming pass: it reinstalls the snapshot and removes it from the request.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlInterceptor {
	private static volatile boolean isBelowTomcat10 = false;
	private static volatile boolean urlInterceptFlag = false;
	
    /**
     * @return true低版本tomcat，5-9，jetty,
     * 		false：高版本的，即tomcat10及之上版本
     */
	public static boolean hasJavaxServlet(Object request) {
		// The probe runs only until urlInterceptFlag is set, so the request seen first decides the
		// API for every later call.
		if(!urlInterceptFlag) {
			try {
				// A missing javax class, or a request that is not a javax HttpServletRequest,
				// throws here and lands in the catch, giving false.
				Class.forName("javax.servlet.http.HttpServletRequest");
				// 强转失败说明请求不是javax类型
				HttpServletRequest javaxObj = (HttpServletRequest)request;
				isBelowTomcat10 = true;
			} catch (Exception e) {
				isBelowTomcat10 =  false;
			}
			// This flag is written after isBelowTomcat10, and both fields are volatile, so a
			// thread that sees the flag true also sees the stored result.
			urlInterceptFlag = true;
		}
		return isBelowTomcat10;
	}
	public static void before(Object request, Object response, String className, String methodName, String type) {
		if (hasJavaxServlet(request)) {
			JavaxInterceptor.before((HttpServletRequest) request, (HttpServletResponse) response, className, methodName, type);
		} else {
			JakartaInterceptor.before((jakarta.servlet.http.HttpServletRequest) request,
					(jakarta.servlet.http.HttpServletResponse) response, className, methodName, type);
		}
	}

	public static void after(Object request, Object response, String type) {
		if (hasJavaxServlet(request)) {
			JavaxInterceptor.after((HttpServletRequest) request, (HttpServletResponse) response, type,
					((HttpServletResponse) response).getStatus());
		} else {
			JakartaInterceptor.after((jakarta.servlet.http.HttpServletRequest) request,
					(jakarta.servlet.http.HttpServletResponse) response, type,
					((jakarta.servlet.http.HttpServletResponse) response).getStatus());
		}
	}
    
	/**
	 * 设定正在异步处理的请求上，上一次监听到的异步结束上下文attribute应为非null
	 * 然后从该attribute携带的数据，保存。
	 * @param obj
	 */
	public static void saveAsyncData(TransformAccess obj) {
		Object iAttribut = obj.getLopsAttribute();
	    //异步模式下上次的异步结束后的attribute
		if (iAttribut != null && iAttribut instanceof RequestContext) {
			SpanEvent spe = ((RequestContext)iAttribut).getSpanEvent();
    		Map<String, Object> threadLocalMap = ((RequestContext)iAttribut).getMap();
    		List<String> txNames = ((RequestContext)iAttribut).getTxName();
    		String gTraceId = ((RequestContext)iAttribut).getgTraceId();
    		String userFlag = ((RequestContext)iAttribut).getUserFlag();
			
     		// Clearing the attribute first means a later pass with no clearAsyncData in between
     		// finds null and restores nothing, instead of reapplying this snapshot.
     		obj.setLopsAttribute(null);
     		
     		TraceCollector.setSpanEvent(spe);
     		TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
     		TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(gTraceId);
     		//异步模式也需设置threadLocalMap
     		UrlStatsCollector.setThreadLocalMap(threadLocalMap);
     		
     		TransactionCollector.setTxName(txNames);
		}
	}
	
	/**
	 * 清除异步数据，将异步处理时上下文携带的相关数据保存
	 * 
	 * @param obj
	 */
	public static void clearAsyncData(TransformAccess obj) {
		
		// The values are captured before the collectors are cleared below.
		SpanEvent spe = TraceCollector.getSpanEvent();
		Map<String, Object> threadLocalMap = UrlStatsCollector.getThreadLocalMap();
		List<String> txNames = TransactionCollector.getTxName();
		String gTraceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
		String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();

		// Clearing leaves this thread with no request state once the pass ends.
		TraceCollector.clear();
		TransactionCollector.clear();
		UrlStatsCollector.clearThreadLocal();
		
		// User flag and global trace id are saved here too, so saveAsyncData later restores them.
		RequestContext rc = new RequestContext();
		rc.setSpanEvent(spe);
		rc.setMap(threadLocalMap);
		rc.setTxName(txNames);
		rc.setgTraceId(gTraceId);
		rc.setUserFlag(userFlag);
		
		//保存上下文信息，留给下次异步处理的时候拿
		obj.setLopsAttribute(rc);
	}
}
