/*
 * Registers every path pattern of a request mapping with UrlStatsConfig when the intercepted call
 * runs, taking the RequestMappingInfo from its third argument. Any exception, such as an argument
 * of the wrong type, is logged and swallowed, and an empty array is returned either way; onError
 * and onFinally do nothing.
 */
package com.rendarel.apm.plugin.reactornetty.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;

import java.util.Set;

import org.springframework.web.reactive.result.condition.PatternsRequestCondition;
import org.springframework.web.reactive.result.method.RequestMappingInfo;
import org.springframework.web.util.pattern.PathPattern;

public class SpringMappingInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try
        {
            // The mapping info is read from args[2]; an argument of another type throws
            // ClassCastException into the catch block below.
            RequestMappingInfo requestMappingInfo = (RequestMappingInfo) args[2];
            
        	PatternsRequestCondition patternsRequestCondition = requestMappingInfo.getPatternsCondition();

        	Set<PathPattern> patterns = patternsRequestCondition.getPatterns();
             
            // Each pattern is registered by its source string, such as /users/{id}, not by a
            // resolved path.
            for (PathPattern pathPattern : patterns) {
            	UrlStatsConfig.addUrl(pathPattern.getPatternString());
			}
        }
        catch (Exception ex)
        {
        	LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

        return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		
	}
}
