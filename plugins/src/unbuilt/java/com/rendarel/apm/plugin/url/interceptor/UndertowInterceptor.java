/*
 * Records URL statistics around an Undertow servlet dispatch, taking the exchange from args[0],
 * the ServletRequestContext from args[1] and the dispatcher type from args[3]. When the dispatch
 * type is ASYNC, onStart restores a saved async context and returns null. Otherwise it opens a
 * record through UrlInterceptor.before, using the context's original request and response.
 * onFinally parks the thread's context on args[1] while the exchange is still dispatched, and
 * otherwise closes the record through UrlInterceptor.after. checkDispatcherType picks the javax or
 * jakarta DispatcherType enum from the same cached servlet API choice that UrlInterceptor uses for
 * routing.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.handlers.ServletRequestContext;

public class UndertowInterceptor implements Interceptor {
	
	@Override
	public Object[] onStart(Object target, Object[] args, String className, String methodName) {
		try {
			ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
			Object request = servletRequestContext.getOriginalRequest();
			Object response = servletRequestContext.getOriginalResponse();
			if (UrlStatsCollector.INSTANCE.isEnable()) {
				// 异步处理
				if (checkDispatcherType(args,request)) {
					return null;
				}

				// 正常
				UrlInterceptor.before(request, response, className, methodName, WebContainerType.Undertow.toString());
			}

		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onStart", ex);
		}

		return new Object[0];
	}
	
	/**
	 * 检测并拦截异步请求
	 * @param args
	 * @param request HttpServletRequest
	 * @return true之后理论上就不用继续走下去了
	 */
	private static boolean checkDispatcherType(Object[] args, Object request) {
		//javax
		if (UrlInterceptor.hasJavaxServlet(request)) {
			// args[3] is read as the DispatcherType enum of whichever servlet API hasJavaxServlet
			// reports, so the two branches differ only in that type.
			javax.servlet.DispatcherType dispatcherType = (javax.servlet.DispatcherType)args[3];
			// 异步
			if (dispatcherType == javax.servlet.DispatcherType.ASYNC && (args[1] instanceof TransformAccess)) {
				UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
				return true;
			}
		} 
		//jakarta
		else {
			jakarta.servlet.DispatcherType dispatcherType = (jakarta.servlet.DispatcherType)args[3];
			// 异步
			if (dispatcherType == jakarta.servlet.DispatcherType.ASYNC && (args[1] instanceof TransformAccess)) {
				UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
				return true;
			}
		} 
		// Any non-ASYNC type, or a carrier that is not TransformAccess, falls through here, so
		// onStart runs the normal before() path.
		return false;
	}

	@Override
	public void onError(Object target, Object[] args, Throwable e, String className, String methodName) {
		try {
			TraceCollector.onError(e);
			UrlStatsCollector.onThrowable(e);   		
    	} catch (Exception ex) {
    		LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onError", ex);
    	}
	}

	@Override
	public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
		try {
			// Returning before the casts means a disabled collector never touches args.
			if (!UrlStatsCollector.INSTANCE.isEnable()) {
				return;
			}
			ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
			HttpServerExchange httpServerExchange = (HttpServerExchange) args[0];
			Object request = servletRequestContext.getOriginalRequest();
			Object response = servletRequestContext.getOriginalResponse();
			// 在异步处理中
			if (httpServerExchange.isDispatched() && (args[1] instanceof TransformAccess)) {
				UrlInterceptor.clearAsyncData((TransformAccess) args[1]);
				return;
			}
			// 正常下的收尾流程
			UrlInterceptor.after(request, response, WebContainerType.Undertow.toString());
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onFinally", ex);
		}	
	}

}
