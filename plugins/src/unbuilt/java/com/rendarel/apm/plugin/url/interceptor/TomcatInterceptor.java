/*
 * Records URL statistics around a Tomcat call whose first two arguments are the connector Request
 * and Response. onStart publishes the response to ResponseCache, which onFinally always clears. It
 * then either restores a saved async context and sets the per-thread apmAsync flag, or opens a
 * record through UrlInterceptor.before. onFinally reads and removes that flag. It parks the
 * thread's context back on the request only when a saved-context marker exists, the request still
 * reports isAsync() and the flag was set; in every other enabled case it closes the record through
 * UrlInterceptor.after.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.ResponseCache;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class TomcatInterceptor implements Interceptor {

    /**
     * Per-thread marker that the current pass began as an async resume.
     */
    private final ThreadLocal<Boolean> apmAsync = new ThreadLocal<Boolean>();
	@Override
	public Object[] onStart(Object target, Object[] args, String className, String methodName) {
	    try {
    		Request request = (Request) args[0];
    		Response response = (Response) args[1];
    		// This runs before the enable check, so the response is cached even when URL stats are
    		// off.
    		ResponseCache.setResponse(response);
    		
    		if (UrlStatsCollector.INSTANCE.isEnable()) {   			
    			//异步处理
    			if(args[0] instanceof AttributeAccess) {
    				 Object[] objs = ((AttributeAccess)args[0]).getLopsFileds();
    				 if(objs[0] != null  && args[0] instanceof TransformAccess) {
    				    apmAsync.set(Boolean.TRUE);
    					UrlInterceptor.saveAsyncData((TransformAccess)args[0]);
    					return null;
    				 }   				
    			}

    			//正常流程
				UrlInterceptor.before(request, response, className, methodName, WebContainerType.Tomcat.toString());   			
    		}
		} catch (Exception ex ) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object target, Object[] args, Throwable e, String className, String methodName) {
		try {
			TraceCollector.onError(e);
			UrlStatsCollector.onThrowable(e);
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}
	
	@Override
	public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
		try {
			ResponseCache.clear();
			// Removing the flag right after reading it keeps it from reaching the next onFinally
			// on the same thread; when onStart took the normal path the flag is absent and reads
			// as false.
			boolean apmAsyncPass = Boolean.TRUE.equals(apmAsync.get());
			apmAsync.remove();
    		if (UrlStatsCollector.INSTANCE.isEnable()) {

    			Request request = (Request) args[0];
    			Response response = (Response) args[1];
    			if(args[0] instanceof AttributeAccess) {
   				 Object[] objs = ((AttributeAccess)args[0]).getLopsFileds();
    			 //防止异步进来的，onfinally时，返回的isAsync仍是true的情况。自身增加个状态位进行控制。
    			 if(objs[0] != null  && args[0] instanceof TransformAccess && request.isAsync() && apmAsyncPass) {
    					//表示仍然处于异步或监听处理中
    				    UrlInterceptor.clearAsyncData((TransformAccess)args[0]);
    					return;
    				 }  
    			}
    			
    			//非异步流程
				UrlInterceptor.after(request, response, WebContainerType.Tomcat.toString());
    		} 	
    	} catch (Exception ex) {
    		LogFactory.getLogger().log(Level.SEVERE, "", ex);
		} 
	}

}
