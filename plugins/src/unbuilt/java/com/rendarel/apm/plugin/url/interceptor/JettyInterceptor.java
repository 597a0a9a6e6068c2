/*
 * Records URL statistics around a Jetty Server request-handling call, taking the request and
 * response from args[2] and args[3]. onStart either restores a saved async context onto the thread
 * and stops, or opens a normal record through UrlInterceptor.before. onFinally either parks the
 * thread's context back on args[1] while async processing is still started, or closes the record
 * through UrlInterceptor.after. Both hooks act only when the target's class is exactly
 * org.eclipse.jetty.server.Server and URL stats are enabled, and they log exceptions rather than
 * propagate them.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.eclipse.jetty.server.AsyncContextState;

public class JettyInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
    	try {
    		if("org.eclipse.jetty.server.Server".equals(target.getClass().getName())){
    			Object request = args[2];
    			Object response = args[3];
    			if(UrlStatsCollector.INSTANCE.isEnable()) {
    				if(args[1] instanceof AttributeAccess) {
    					Object[] objs = ((AttributeAccess)args[1]).getLopsFileds();
    					// A non-null second element from getLopsFileds marks a resumed async
    					// dispatch, so the saved context is restored instead of opening a second
    					// record for the same request.
    					if(objs[1] != null  && args[1] instanceof TransformAccess) {
    						//异步
    						UrlInterceptor.saveAsyncData((TransformAccess)args[1]);
    						return null;
    					}
    				}
    				
    				//正常流程
    				UrlInterceptor.before(request, response,className,methodName, WebContainerType.Jetty.toString());
    			}
    			
    		}
    	} catch (Exception ex) {
    		LogFactory.getLogger().log(Level.SEVERE, "", ex);    		
        }
    	
    	return new Object[0];
    }
    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
    	try {
    		if(UrlStatsCollector.INSTANCE.isEnable() && "org.eclipse.jetty.server.Server".equals(target.getClass().getName())){
    			Object request = args[2];
    			Object response = args[3];
    			if(args[1] instanceof AttributeAccess) {
					Object[] objs = ((AttributeAccess)args[1]).getLopsFileds();
					if(objs[1] != null  && args[1] instanceof TransformAccess) {
						AsyncContextState as = (AsyncContextState)objs[1];
						// While async is still started the request is not finished, so its context
						// is saved for the next dispatch rather than closed early by after().
						if(as.getHttpChannelState().isAsyncStarted()) {
							UrlInterceptor.clearAsyncData((TransformAccess)args[1]);
							return;
						}
					}
				}			
				UrlInterceptor.after(request, response, WebContainerType.Jetty.toString());
    		} 
    	} catch (Exception ex) {
    		LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
       
    }
   
    @Override
    public void onError (Object target, Object[] args, Throwable t, String className, String methodName) {
    	try {
    		TraceCollector.onError(t);
    		UrlStatsCollector.onThrowable(t);   		
    	} catch (Exception e) {
    		LogFactory.getLogger().log(Level.SEVERE, "", e);
    	}
    }

}
